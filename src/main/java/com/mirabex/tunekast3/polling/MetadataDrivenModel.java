package com.mirabex.tunekast3.polling;

/**
 * A polled model whose reload can also be triggered by stream metadata; a model marked for refresh
 * counts as changed on the next poll.
 */
public interface MetadataDrivenModel {
    /**
     * With true, the next poll treats the model as changed even if its data is equal.
     */
    void setNeedRefresh(boolean needRefresh);
}
