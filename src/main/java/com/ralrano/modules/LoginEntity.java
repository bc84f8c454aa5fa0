package com.ralrano.modules;

/**
 * The result of a login, handed to MPSApplication.storeLoginParams together with the account it
 * was made with.
 */
public class LoginEntity {
}
