/*
 * Forwards the app's social-game requests (connecting, achievements, leaderboards and scores) to
 * the publishing SDK's SocialGameService. Each method looks up ServiceManager.instance() and the
 * service on every call rather than caching them, so a call works once the SDK is ready and does
 * nothing before that. When either lookup fails, the method returns a neutral value: an empty
 * string for the user name, false for the boolean calls.
 */
package com.privotec.mobile.services;

import com.google.inject.Singleton;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.SocialGameService;

@Singleton
public class SocialGameServiceBridge
{
    /**
     * With no SDK manager or social service, the connect request is dropped silently; nothing is
     * queued for later.
     */
    public void fullConnect()
    {
        ServiceManager sm = ServiceManager.instance();
        
        if (sm != null)
        {   
            SocialGameService socialgame = sm.getSocialGameService();
            
            if (socialgame != null)
            {   
                socialgame.fullConnect();   
            }
        }   
    }
    
    /**
     * Starts as an empty string, so callers get "" when the service is absent; otherwise the
     * service's value is returned as is.
     */
    public String getUserName()
    {
        String retval = "";
        
        ServiceManager sm = ServiceManager.instance();
        
        if (sm != null)
        {   
            SocialGameService socialgame = sm.getSocialGameService();
            
            if (socialgame != null)
            {   
                retval = socialgame.getUserName();  
            }
        }

        return retval;
    }
    
    /**
     * False means either that the service rejected the request or that no service exists.
     */
    public boolean revealAchievement(String achievementName)
    {
        boolean retval = false;
        
        ServiceManager sm = ServiceManager.instance();
        
        if (sm != null)
        {   
            SocialGameService socialgame = sm.getSocialGameService();
            
            if (socialgame != null)
            {   
                 retval =  socialgame.revealAchievement(achievementName);   
            }
        }

        return retval;
    }
    
    /**
     * Returns false when no service exists, without trying to show anything.
     */
    public boolean showAchievements()
    {
        boolean retval = false;
        
        ServiceManager sm = ServiceManager.instance();
        
        if (sm != null)
        {   
            SocialGameService socialgame = sm.getSocialGameService();
            
            if (socialgame != null)
            {   
                 retval =  socialgame.showAchievements();   
            }
        }

        return retval;
    }
    
    /**
     * The leaderboard name is passed through unchanged to pick which board is shown.
     */
    public boolean showLeaderboards(String leaderboardName)
    {
        boolean retval = false;
        
        ServiceManager sm = ServiceManager.instance();
        
        if (sm != null)
        {   
            SocialGameService socialgame = sm.getSocialGameService();
            
            if (socialgame != null)
            {   
                 retval = socialgame.showLeaderboards(leaderboardName);
            }
        }

        return retval;
    }
    
    /**
     * Passes the achievement name and the integer score to the service unchanged; false when no
     * service exists.
     */
    public boolean submitAchievements(String achievementName, int score)
    {
        boolean retval = false;
        
        ServiceManager sm = ServiceManager.instance();
        
        if (sm != null)
        {   
            SocialGameService socialgame = sm.getSocialGameService();
            
            if (socialgame != null)
            {   
                 retval =  socialgame.submitAchievements(achievementName, score);   
            }
        }

        return retval;
    }
    
    /**
     * Same pattern as submitAchievements, keyed by leaderboard name instead of achievement name.
     */
    public boolean submitScore(String leaderboardName, int score)
    {
        boolean retval = false;
        
        ServiceManager sm = ServiceManager.instance();

        if (sm != null)
        {   
            SocialGameService socialgame = sm.getSocialGameService();
            
            if (socialgame != null)
            {   
                 retval =  socialgame.submitScore(leaderboardName, score);   
            }
        }

        return retval;
    }
    
    /**
     * False when no service exists, just as when the service itself refuses the unlock.
     */
    public boolean unlockAchievement(String achievementName)
    {
        boolean retval = false;
        
        ServiceManager sm = ServiceManager.instance();
        
        if (sm != null)
        {   
            SocialGameService socialgame = sm.getSocialGameService();
            
            if (socialgame != null)
            {   
                 retval = socialgame.unlockAchievement(achievementName);
            }
        }

        return retval;
    }
    
    
}
