package io.prover.swypeid.geopos;

import io.prover.common.transport.model.GeoTag;

/**
 * Decides whether an incoming tag replaces the current one. The lower priority number wins: GPS 0,
 * Fused/GSM 1, Other 2, anything else 3.
 */
public class DefaultPositionUpdateStrategy implements IPositionUpdateStrategy {

    @Override
    public boolean isBetterGeoTag(GeoTag oldTag, GeoTag newTag) {
        if (oldTag == null) {
            return true;
        }

        if (isTagVeryOld(newTag)) {
            return false; // Food for thought: what if old tag is also veryOld?
        }

        if (isTagVeryOld(oldTag)) {
            return true;
        }

        int newPriority = getGeoTypePriority(newTag.type);
        int oldPriority = getGeoTypePriority(oldTag.type);

        if (oldPriority > newPriority) {
            return true;
        }

        if (oldPriority < newPriority) {
            return false;
        }

        if (newPriority > 2) { // Tags of unknown type should not be updated.
            return false;
        }

        boolean isOldTagOld = isTagOld(oldTag);
        // True when the new precision value is more than twice the old one, e.g. old 10 and new
        // 25.
        boolean isNewTagNewer = (oldTag.precision * 2f < newTag.precision);

        // An old tag older than ten minutes is replaced unless the condition above holds.
        if (isOldTagOld && !isNewTagNewer) {
            return true; // If old tag is old and the new one is not more than twice less precise then update
        }

        // Otherwise a tag is replaced only by one with a strictly smaller precision value.
        return (newTag.precision < oldTag.precision);
    }

    private boolean isTagVeryOld(GeoTag newTag) {
        return (System.currentTimeMillis() - newTag.timestamp) > 7200000; // 2 hours in millis
    }

    private boolean isTagOld(GeoTag oldTag) {
        return (System.currentTimeMillis() - oldTag.timestamp) > 600000; // 10 minutes in millis
    }

    private int getGeoTypePriority(GeoTag.GeoType type) {
        switch (type) {
            case GPS:
                return 0;
            case Fused:
            case GSM:
                return 1;
            case Other:
                return 2;
        }
        // Unlisted types such as IP get 3. Tags of equal priority 3 never replace each other
        // unless the old one is over two hours old.
        return 3;
    }
}
