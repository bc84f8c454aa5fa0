package com.umeng.socialize.controller;

/**
 * Stand-in for the Umeng social SDK's RequestType: the kind of service asked of
 * UMServiceFactory. This program only asks for the social (share) service.
 */
public enum RequestType {
    SOCIAL
}
