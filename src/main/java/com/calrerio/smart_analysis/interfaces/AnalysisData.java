package com.calrerio.smart_analysis.interfaces;

/**
 * Questa interfaccia è marker, cioè non ha metodi da implementare al suo interno.
 * Viene utilizzata come tipo di parametro comune per tutte le classi che la implementano.
 * */
public interface AnalysisData {
}
