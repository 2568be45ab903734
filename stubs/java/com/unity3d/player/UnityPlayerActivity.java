// Stand-in for Unity's player activity, which the real app gets from the Unity engine and which starts
// the game. The engine is not rebuilt here: this is a plain Activity that MainActivity can start.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
