/*
 * Empty interface; it declares no methods at all.
 */
package com.privotec.publishingsdk.services;

public interface WebViewDelegate {
}
