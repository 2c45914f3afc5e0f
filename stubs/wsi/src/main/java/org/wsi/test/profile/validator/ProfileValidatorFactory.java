/*
 * Stand-in for the WS-I Testing Tools class org.wsi.test.profile.validator.ProfileValidatorFactory.
 */
package org.wsi.test.profile.validator;

/**
 * Creates the validators of the four artifacts.
 */
public class ProfileValidatorFactory {

    public static ProfileValidatorFactory newInstance() {
        return new ProfileValidatorFactory();
    }

    public UDDIValidator newUDDIValidator() {
        return new UDDIValidator();
    }

    public WSDLValidator newWSDLValidator() {
        return new WSDLValidator();
    }

    public MessageValidator newMessageValidator() {
        return new MessageValidator();
    }

    public EnvelopeValidator newEnvelopeValidator() {
        return new EnvelopeValidator();
    }
}
