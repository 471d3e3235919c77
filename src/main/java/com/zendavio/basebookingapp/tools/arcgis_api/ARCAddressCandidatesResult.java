package com.zendavio.basebookingapp.tools.arcgis_api;

/**
 * The answer of "findAddressCandidates": {"candidates": [...]}, best candidate first.
 */
public class ARCAddressCandidatesResult {

    /**
     * Gson keeps this empty default when the answer has no "candidates" key.
     */
    private ARCAddressCandidatesResultCandidate[] candidates = new ARCAddressCandidatesResultCandidate[0];

    /**
     * Never null; empty when nothing was found.
     */
    public ARCAddressCandidatesResultCandidate[] getCandidates() {
        return candidates;
    }
}
