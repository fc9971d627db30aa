package com.calrerio.smart_analysis.interfaces;

/**
 * Permette di "propagare" l'informazione che il file .pdf è stato creato.
 * */
public interface IPrintPdf {
    /**
     * Invoked after the .pdf file exists; it carries no file reference.
     */
    void pdfCreated();
}
