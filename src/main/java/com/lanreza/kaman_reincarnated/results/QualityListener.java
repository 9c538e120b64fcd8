package com.lanreza.kaman_reincarnated.results;

import com.lanreza.kaman_reincarnated.models.ModelError;
import com.lanreza.kaman_reincarnated.models.ModelQuality;

/**
 * Delivers the available qualities as an array, or an error through onError2.
 */
public interface QualityListener {
    void onError2(ModelError error);

    void onQualities(ModelQuality[] qualities);
}
