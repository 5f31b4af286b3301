/*
 * Listener type declaring a single onError callback.
 */
package com.jalvetec.ui.text;

public interface WsTextFieldListener
{
    public void onError();
}
