/*
 * Keeps each remote address the app requests as the url of an enum constant, so code names
 * endpoints by constant.
 */
package com.evberel.royalestats

enum class Endpoint(val url : String) {
    FORTNITE_NEWS("https://www.epicgames.com/fortnite/news"),
    STORMSHIELD_SALES("https://www.stormshield.one/pvp/sales"),
    STORMSHIELD_SALES_SELECTORS("https://stats-data.example/.json"),
    REDDIT_FORTNITELEAKS("https://www.reddit.com/r/FortniteLeaks/new.json?limit=50"),
    OAUTH_TOKEN("https://account-public-service-prod03.ol.epicgames.com/account/api/oauth/token"),
    OAUTH_EXCHANGE("https://account-public-service-prod03.ol.epicgames.com/account/api/oauth/exchange"),
    LOOKUP_ACCOUNT("https://persona-public-service-prod06.ol.epicgames.com/persona/api/public/account/lookup?q="),
    /**
     * A stats URL is this prefix, then an account ID, then STATS_ACCOUNT_END; LOOKUP_ACCOUNT
     * instead ends ready for its query value.
     */
    STATS_ACCOUNT_START("https://fortnite-public-service-prod11.ol.epicgames.com/fortnite/api/stats/accountId/"), //ACCOUNT ID
    STATS_ACCOUNT_END("/bulk/window/alltime")
}
