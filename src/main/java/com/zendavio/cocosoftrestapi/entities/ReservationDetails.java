package com.zendavio.cocosoftrestapi.entities;

import com.zendavio.cocosoftrestapi.enums.RidesharingDestinationFieldBehaviour;

import java.io.Serializable;

/**
 * Which optional fields the booking screens offer.
 */
public class ReservationDetails implements Serializable {

    private static final long serialVersionUID = -6653524937734346281L;

    /**
     * Like insuranceFieldVisible, this is false when the server omits it.
     */
    private boolean ridesharingAcceptDefault;
    /**
     * May be null after parsing; read it through the getter, which supplies the default.
     */
    private RidesharingDestinationFieldBehaviour ridesharingDestinationFieldBehaviour;
    private boolean insuranceFieldVisible;

    public boolean isRidesharingAcceptDefault() {
        return ridesharingAcceptDefault;
    }

    /**
     * Never null: without a value from the server neither ride sharing nor destination is offered.
     */
    public RidesharingDestinationFieldBehaviour getRidesharingDestinationFieldBehaviour() {
        return ridesharingDestinationFieldBehaviour != null ? ridesharingDestinationFieldBehaviour
                : RidesharingDestinationFieldBehaviour.NoRidesharingNoDestinationField;
    }

    public boolean isInsuranceFieldVisible() {
        return insuranceFieldVisible;
    }
}
