package com.ralrano.model.flow;

/**
 * How the launch flow differs between builds.
 */
public interface FlowStrategyIf {

    /**
     * Whether the launcher shows the boot (splash) image before it routes on.
     */
    boolean ifShowBootImage();
}
