/*
 * Receives the publishing SDK's social-game callbacks and forwards each one, with the same
 * arguments, to one SocialGameDelegateWrapperJni instance created in the constructor. No other
 * state is kept here.
 */
package com.privotec.mobile.services;

import com.privotec.publishingsdk.services.SocialGameDelegate;

public class SocialGameDelegateWrapper implements SocialGameDelegate
{
    SocialGameDelegateWrapperJni gSDelegate = null;
    
    public SocialGameDelegateWrapper()
    {
        // Created eagerly, so gSDelegate is already set when the SDK first calls any callback on
        // this object.
        this.gSDelegate = new SocialGameDelegateWrapperJni();
    }
    
    @Override
    public void achievementsDidClose(boolean achievementsShown)
    {
        gSDelegate.achievementsDidClose(achievementsShown);
    }

    @Override
    public void achievementsWillShow() {
        gSDelegate.achievementsWillShow(); 
    }

    @Override
    public void connectDialogDidClose() {
        gSDelegate.connectDialogDidClose();
    }

    @Override
    public void connectDialogWillShow() {
        gSDelegate.connectDialogWillShow(); 
    }

    @Override
    public void connectionFailed(String errorStr) {
        gSDelegate.connectionFailed(errorStr);
    }

    @Override
    public void leaderboardDidClose(boolean leaderboardShown) {
        gSDelegate.leaderboardDidClose(leaderboardShown);
    }

    @Override
    public void leaderboardWillShow() {
        gSDelegate.leaderboardWillShow();
    }

    @Override
    public void socialServiceConnected()
    {
        gSDelegate.socialServiceConnected();
    }

}
