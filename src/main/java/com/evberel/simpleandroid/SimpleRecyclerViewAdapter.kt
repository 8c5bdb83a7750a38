package com.evberel.simpleandroid

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * A RecyclerView adapter over a list of models: subclasses name the row layout and make the holder,
 * which binds one model.
 */
abstract class SimpleRecyclerViewAdapter<Model, ViewHolder : SimpleRecyclerViewAdapter.SimpleViewHolder<Model>>(
        private val models: List<Model>
) : RecyclerView.Adapter<ViewHolder>() {

    abstract fun getViewLayoutResource(): Int

    abstract fun onInstantiateViewHolder(itemView: View): ViewHolder

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            onInstantiateViewHolder(LayoutInflater.from(parent.context).inflate(getViewLayoutResource(), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(models[position])

    override fun getItemCount() = models.size

    abstract class SimpleViewHolder<Model>(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(model: Model)
    }
}
