/*
 * Lists five ways a form can handle ride sharing and a destination field, and derives from each
 * constant whether the destination field and the ride-sharing option are shown.
 */
package com.zendavio.cocosoftrestapi.enums;

public enum RidesharingDestinationFieldBehaviour
{

    NoRidesharingNoDestinationField,
    NoRidesharingDestinationFieldOptional,
    NoRidesharingDestinationFieldMandatory,
    RidesharingDestinationFieldOptionalOnlyWhenNotShared,
    RidesharingDestinationFieldAlwaysMandatory;

    public boolean isDestinationFieldVisible() {
        return !this.equals(NoRidesharingNoDestinationField);
    }

    public boolean isRideSharingVisible() {
        return this.equals(RidesharingDestinationFieldAlwaysMandatory)
                || this.equals(RidesharingDestinationFieldOptionalOnlyWhenNotShared);
    }
}
