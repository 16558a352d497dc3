package com.talnora.facebook.share;

import com.facebook.FacebookRequestError;

/**
 * Receives the outcome of a share; the argument is a request error object.
 */
public interface FacebookCallback {


    /**
     * 分享结果回调.
     *
     * @param requestError the request error
     */
    public void shareStatus(FacebookRequestError requestError);
}
