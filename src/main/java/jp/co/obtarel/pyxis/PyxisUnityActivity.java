package jp.co.obtarel.pyxis;

import android.content.Intent;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.obtarel.lcx.android.nativeplugin.core.UnityActivity;
import com.google.firebase.messaging.MessageForwardingService;

// 拡張版UnityActivity。
public class PyxisUnityActivity extends UnityActivity {

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    // adjustのDeepLink対応。
    // calling with getData not with getIntent().getData()
    Adjust.appWillOpenUrl(intent.getData(), getApplicationContext());

    // Forwarding of intent.
    Intent forwardIntent = new Intent(this, MessageForwardingService.class);
    // Firebase's forwarding service expects this receive action on intents forwarded to it.
    forwardIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
    // Copies extras and data from the new intent, because getIntent() still returns the launch
    // intent.
    forwardIntent.putExtras(intent);
    forwardIntent.setData(intent.getData());
    startService(forwardIntent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Quit any existing player before the activity creates a new one.
    if (mUnityPlayer != null) {
      mUnityPlayer.quit();
      mUnityPlayer = null;
    }
    super.onCreate(savedInstanceState);

    // adjustのDeepLink対応。
    // Launch時にDeepLinkからアプリ起動した場合に動く
    Intent intent = getIntent();
    // Covers the launch intent; later deep links arrive through onNewIntent.
    Adjust.appWillOpenUrl(intent.getData(), getApplicationContext());
  }
}
