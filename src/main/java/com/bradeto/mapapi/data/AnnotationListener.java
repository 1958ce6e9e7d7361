package com.bradeto.mapapi.data;

/**
 * A class that can listen for certain events from an {@link AnnotationLayer}
 */
public interface AnnotationListener {
	/**
	 * Called when an {@link AnnotationLayer} is being shown on the map.
	 * @param annotationLayer 	the annotation layer being shown
	 */
	public void onShowAnnotation(AnnotationLayer annotationLayer);
	/**
	 * Called when an {@link AnnotationLayer} is being hidden on the map.
	 * @param annotationLayer 	the annotation layer being hidden.
	 */
	public void onHideAnnotation(AnnotationLayer annotationLayer);
}
