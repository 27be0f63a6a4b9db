package com.mirabex.tunekast3.polling;

/**
 * A model adapter whose loads can be driven by stream metadata: it keeps the last stream title
 * and whether the stream sends metadata at all.
 */
public interface MetadataDrivenModelAdapter<T> extends ModelAdapter<T> {

    void setMetadata(String metadata);

    String getMetadata();

    /**
     * False means the stream sends no metadata, so loads can't follow stream titles.
     */
    boolean hasMetadata();

    void setHasMetadata(boolean hasMetadata);
}
