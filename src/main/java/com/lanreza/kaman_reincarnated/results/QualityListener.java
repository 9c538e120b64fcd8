package com.lanreza.kaman_reincarnated.results;

import com.lanreza.kaman_reincarnated.models.ModelError;
import com.lanreza.kaman_reincarnated.models.ModelQuality;

/**
 * Delivers the available qualities as an array, or an error through onError.
 */
public interface QualityListener {
    void onError(ModelError error);

    void onQualities(ModelQuality[] qualities);
}
