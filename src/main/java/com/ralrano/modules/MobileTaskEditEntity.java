/*
 * Wraps one picked file; with no setter, its methods never change the bean from null.
 */
package com.ralrano.modules;

/**
 * One picked media file while a mobile task answer is being edited.
 */
public class MobileTaskEditEntity {

    private SDCardChildBean sdcardChildBean;

    public SDCardChildBean getSdcardChildBean() {
        return sdcardChildBean;
    }
}
