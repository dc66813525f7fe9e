// Stand-in for the cocos2d-x engine's Java activity. The engine (its GL view and native game) is
// not rebuilt: the one game activity is this BaseActivity, and the game's native side is the
// *WrapperJni stand-ins beside it in stubs/.
package org.cocos2dx.lib;

import com.privotec.mobile.acs.services.BaseActivity;

public abstract class Cocos2dxActivity extends BaseActivity {
}
