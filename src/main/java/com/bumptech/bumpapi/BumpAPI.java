/*
 * Runs a pairing screen that starts BumpAPIImpl initialization on a background thread, feeds it
 * the user name and key from the launching intent, and returns either a connection or a failure
 * reason to the caller. Status callbacks arrive through the BumpUIListener methods, which only
 * post numbered messages to one Handler. That handler waits for the init thread, then swaps the
 * title text, hand animations, icon and the view in the content area. Every exit path goes through
 * stateMachineFinished, which sets the result, releases the API after init, and finishes the
 * activity.
 */
package com.bumptech.bumpapi;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Full UI for the Bump API. Configure it with the EXTRA_USER_NAME, EXTRA_API_KEY and
 * EXTRA_ACTION_MSG extras of the launching Intent. On success the result carries the connection
 * under EXTRA_CONNECTION (RESULT_OK); otherwise it carries the failure reason under EXTRA_REASON
 * (RESULT_CANCELED).
 */
public class BumpAPI extends Activity implements StateMachineFinishListener, BumpUIListener {
  /**
   * Created as a field, so it is bound to the thread that builds the activity; every status update
   * posted here runs there, whichever thread called the listener method.
   */
  private final Handler handler = new Handler() {
    @Override
    public void handleMessage(final Message msg) {
      // Block until init has completed successfully (or not)
      try {
        // Each message waits for init to end before touching views, so no UI state change can run
        // against a half-initialized API.
        initThread.join();
      } catch (final InterruptedException e) {
        // Do nothing
      }

      // A what-code outside MESSAGE_WARMING through MESSAGE_HIDE_TOAST falls through the switch
      // and is ignored; the four cases that pass a remote name or text cast msg.obj to String.
      switch (msg.what) {
        case MESSAGE_WARMING:
          onStatusWarming();
          break;
        case MESSAGE_IDLE:
          onStatusIdle();
          break;
        case MESSAGE_WAITING:
          onStatusWaiting((String) msg.obj);
          break;
        case MESSAGE_CONNECTING:
          onStatusConnecting();
          break;
        case MESSAGE_CONFIRM:
          onStatusConfirm((String) msg.obj);
          break;
        case MESSAGE_MAILBOX:
          onStatusMailbox((String) msg.obj);
          break;
        case MESSAGE_TOAST:
          onShowToast((String) msg.obj);
          break;
        case MESSAGE_WARNING:
          onShowWarning((String) msg.obj);
          break;
        case MESSAGE_HIDE_TOAST:
          onHideToast();
          break;
      }
    }
  };

  /**
   * One listener serves all five clickable views and dispatches by view id, so a new button needs
   * both a setOnClickListener call in onCreate and a branch here.
   */
  private final View.OnClickListener onClickListener = new View.OnClickListener() {
    @Override
    public void onClick(final View v) {
      if (v.getId() == BumpResources.id.bump_logo) {
        onBumpButton(v);
      } else if (v.getId() == BumpResources.id.close_window) {
        onCloseButton(v);
      } else if (v.getId() == BumpResources.id.start_edit_name) {
        onEditButton(v);
      } else if (v.getId() == BumpResources.id.no_button) {
        onRejectBump(v);
      } else if (v.getId() == BumpResources.id.yes_button) {
        onConfirmBump(v);
      }
    }
  };

  /**
   * Intent extras read in onCreate; a missing user name or key leaves the API unset, and a missing
   * action message falls back to a default prompt.
   */
  public static final String EXTRA_USER_NAME = "EXTRA_USER_NAME";
  public static final String EXTRA_API_KEY = "EXTRA_API_KEY";
  public static final String EXTRA_ACTION_MSG = "EXTRA_ACTION_MSG";

  /**
   * Result extras: EXTRA_CONNECTION is filled only with RESULT_OK, EXTRA_REASON only with
   * RESULT_CANCELED.
   */
  public static final String EXTRA_CONNECTION = "EXTRA_CONNECTION";
  public static final String EXTRA_REASON = "EXTRA_REASON";

  /**
   * Request code that onActivityResult matches to recognize the name-editing screen's reply.
   */
  private static final int REQUEST_EDIT_USER = 1;

  public Resources resources;

  /**
   * Created and put to init once in onCreate; every other method assumes it is non-null.
   */
  private BumpAPIImpl APIImpl;

  /**
   * Joined in onCreate, in handleMessage and in releaseResources so nothing uses the API while
   * init is still running.
   */
  private Thread initThread;

  // Animation elements
  private boolean isToastVisible;

  // Views for the states
  private View startView, confirmView;

  /**
   * These fields point into startView, so setUserName and setActionMessage work only after
   * startView is inflated in onCreate.
   */
  private TextView startPrompt;
  private TextView startUserName;
  private String mUserName;
  private String mAPIKey;
  private TextView lblWarning;

  // Title bar elements
  private TextView statusText;

  /**
   * Visible only while warming up; every other status hides it.
   */
  private ProgressBar progressSpinner;

  private ImageView bumpRightHand;
  private ImageView bumpLeftHand;
  private View bumpSignalIcon;
  private View bumpIcon;

  // Content elements
  private ViewGroup contentLayout;

  // Message types
  public static final int MESSAGE_WARMING = 1;
  public static final int MESSAGE_IDLE = 2;
  public static final int MESSAGE_WAITING = 3;
  public static final int MESSAGE_CONNECTING = 4;
  public static final int MESSAGE_CONFIRM = 5;
  public static final int MESSAGE_MAILBOX = 6;
  public static final int MESSAGE_TOAST = 7;
  public static final int MESSAGE_WARNING = 8;
  public static final int MESSAGE_HIDE_TOAST = 9;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Initialize the bump api
    if (APIImpl == null) {
      // The activity is passed as context, as finish listener and as UI listener, along with the
      // handler and the warning message code.
      APIImpl =
          new BumpAPIImpl(this, this, this, this.handler, MESSAGE_WARNING);
      // Init runs off the calling thread so the layout can be built while it works; the join
      // further down waits for it.
      initThread = new Thread() {
        @Override
        public void run() {
          APIImpl.init();
        }
      };
      initThread.start();
    }

    // Must precede every findViewById call below, which search this layout.
    setContentView(BumpResources.layout.bump_api_popup);

    findViewById(BumpResources.id.bump_logo).setOnClickListener(onClickListener);
    findViewById(BumpResources.id.close_window).setOnClickListener(onClickListener);

    isToastVisible = false;

    // Title Bar
    statusText = (TextView) findViewById(BumpResources.id.status);
    progressSpinner = (ProgressBar) findViewById(BumpResources.id.progress);

    // Content items
    bumpRightHand = (ImageView) findViewById(BumpResources.id.bump_hand_right);
    bumpLeftHand = (ImageView) findViewById(BumpResources.id.bump_hand_left);
    bumpSignalIcon = findViewById(BumpResources.id.bump_signal);
    bumpIcon = findViewById(BumpResources.id.bump_icon);
    contentLayout = (ViewGroup) findViewById(BumpResources.id.content_layout);

    // Setup views
    final LayoutInflater inflater = getLayoutInflater();
    // Start and confirm views are inflated once and reused; the status methods move them in and
    // out of contentLayout.
    startView = inflater.inflate(BumpResources.layout.bump_start_view, null);
    startView.findViewById(BumpResources.id.start_edit_name).setOnClickListener(onClickListener);
    startPrompt = (TextView) startView.findViewById(BumpResources.id.start_prompt);
    startUserName = (TextView) startView.findViewById(BumpResources.id.start_user_name);

    confirmView = inflater.inflate(BumpResources.layout.bump_confirm_view, null);
    confirmView.findViewById(BumpResources.id.yes_button).setOnClickListener(onClickListener);
    confirmView.findViewById(BumpResources.id.no_button).setOnClickListener(onClickListener);

    // Catch any initialization data
    resources = getResources();
    final Intent request = getIntent();

    // Block until init has completed successfully (or not)
    try {
      // setUserName and setAPIKey forward values to the API, so init has to be finished before
      // they run.
      initThread.join();
    } catch (final InterruptedException e) {
      // Do nothing
    }

    setUserName(request.getStringExtra(EXTRA_USER_NAME));
    setAPIKey(request.getStringExtra(EXTRA_API_KEY));
    setActionMessage(request.getStringExtra(EXTRA_ACTION_MSG));
  }

  @Override
  public void onResume() {
    super.onResume();
    // Paired with onPause below; the API is resumed after the activity and paused before it.
    APIImpl.onResume();
  }

  @Override
  public void onPause() {
    APIImpl.onPause();
    super.onPause();
  }

  @Override
  public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        // Back is routed to the close button so the caller always receives a result with a failure
        // reason instead of a bare cancel.
        onCloseButton(null);
        return true;
    }
    return false || super.onKeyDown(keyCode, event);
  }

  /**
   * Builds the red bold label lazily on the first warning and adds it to the api_popup layout just
   * below content_layout; later warnings only replace its text.
   */
  public void onShowWarning(final String warningMessage) {
    if (lblWarning == null) {
      lblWarning = new TextView(this);
      lblWarning.setTextColor(ColorStateList.valueOf(Color.RED));
      lblWarning.setTypeface(Typeface.DEFAULT_BOLD);
      lblWarning.setGravity(Gravity.CENTER_HORIZONTAL);
      final RelativeLayout l = (RelativeLayout) findViewById(BumpResources.id.api_popup);
      final RelativeLayout.LayoutParams lp =
          new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
              RelativeLayout.LayoutParams.WRAP_CONTENT);
      lp.addRule(RelativeLayout.BELOW, BumpResources.id.content_layout);
      l.addView(lblWarning, lp);
    }
    lblWarning.setText(warningMessage);
  }

  /**
   * Waits for initialization to finish, then releases the resources held by the API.
   */
  public void releaseResources() {
    // Block until init has completed successfully (or not)
    try {
      // Without this join, release could run while init is still using the API.
      initThread.join();
    } catch (final InterruptedException e) {
      // Do nothing
    }

    APIImpl.release();
  }

  // ----------------------------
  // USER INTERFACE ELEMENTS
  // ----------------------------

  /**
   * User pressed the close button
   * 
   * @param view
   */
  private void onCloseButton(final View view) {
    // The same close action reports one of two reasons: user cancel when the network is reachable,
    // network unavailable when it is not.
    if (this.APIImpl.networkAvailable()) {
      // User canceled
      stateMachineFinished(BumpConnectFailedReason.FAIL_USER_CANCELED);
    } else {
      // Pass back results indicating that the network is unavailable
      stateMachineFinished(BumpConnectFailedReason.FAIL_NETWORK_UNAVAILABLE);
    }
  }

  /**
   * User pressed the edit username button
   * 
   * @param view
   */
  private void onEditButton(final View view) {
    // Launch a pop up for the user to edit their name
    final Intent i = new Intent(this, EditTextActivity.class);
    // The current name is sent as the default text; the edited value comes back through
    // onActivityResult.
    i.putExtra(EditTextActivity.EXTRA_DEFAULT, mUserName);
    i.putExtra(EditTextActivity.EXTRA_PROMPT, resources.getString(BumpResources.string.bump_edit_name));
    startActivityForResult(i, REQUEST_EDIT_USER);
  }

  /**
   * Tapping the logo fakes a bump only when the device's ANDROID_ID is null or equals one fixed
   * value; on any other device the tap does nothing.
   */
  private void onBumpButton(final View view) {
    // Simulate a bump on devices without a unique android id
    if (android.provider.Settings.System.getString(getContentResolver(),
        android.provider.Settings.System.ANDROID_ID) == null
        || android.provider.Settings.System.getString(getContentResolver(),
            android.provider.Settings.System.ANDROID_ID).equals("9774d56d682e549c")) {
      APIImpl.fakeBump();
    }
  }

  /**
   * Callback for the parent to retrieve the results
   */
  public void stateMachineFinished(final BumpConnectFailedReason reason) {
    // FAIL_NONE returns RESULT_OK with the connection from the API; every other reason returns
    // RESULT_CANCELED with the reason itself.
    final Intent output = new Intent();
    switch (reason) {
      case FAIL_NONE:
        // If the connection was successful, get the bump connection and return it
        output.putExtra(EXTRA_CONNECTION, APIImpl.getBumpConnection());
        setResult(RESULT_OK, output);
        break;
      default:
        // On failure, return the failure reason
        output.putExtra(EXTRA_REASON, reason);
        setResult(RESULT_CANCELED, output);
        break;
    }

    // The result is set before release and finish, so the caller sees it whatever release does.
    releaseResources();

    finish();
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    // A canceled edit, or any other request, leaves the current name unchanged.
    if (requestCode == REQUEST_EDIT_USER && resultCode == RESULT_OK) {
      setUserName(data.getStringExtra(EditTextActivity.EXTRA_RESULT));
    }
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  /**
   * A null name, such as a missing intent extra, keeps the previous name both on screen and in the
   * API.
   */
  private void setUserName(final String name) {
    if (name == null) {
      return;
    }
    mUserName = name;
    startUserName.setText(name);
    APIImpl.setName(mUserName);
  }

  /**
   * Like setUserName, a null key is skipped and the API key stays unset.
   */
  private void setAPIKey(final String key) {
    if (key == null) {
      return;
    }
    mAPIKey = key;
    APIImpl.setAPIKey(mAPIKey);
  }

  /**
   * Unlike name and key, a missing action message is replaced by the default resource string
   * rather than ignored.
   */
  private void setActionMessage(String action) {
    if (action == null) {
      action = resources.getString(BumpResources.string.bump_default_action);
    }
    startPrompt.setText(action);
  }

  private void onConfirmBump(final View v) {
    // Confirm and reject forward the user's answer on the confirm view to the API, which drives
    // the next status.
    APIImpl.confirm();
  }

  private void onRejectBump(final View v) {
    APIImpl.reject();
    // Shown locally at once, without going through the handler, since this already runs on the
    // click thread.
    onShowToast(resources.getText(BumpResources.string.bump_you_canceled));
  }

  /**
   * Warming: spinner shown, hand animations cleared, start view displayed, and bump detection
   * stopped until idle turns it back on.
   */
  private void onStatusWarming() {
    // Main title bar
    statusText.setText(resources.getString(BumpResources.string.bump_warming_up));
    progressSpinner.setVisibility(View.VISIBLE);

    // Bump icons
    bumpRightHand.setAnimation(null);
    // Clearing the hands' animations also ends an AnimationLooper started by onStatusIdle, since
    // its end check no longer finds its set on the view.
    bumpLeftHand.setAnimation(null);
    bumpSignalIcon.setVisibility(View.INVISIBLE);
    bumpIcon.setBackgroundDrawable(null);

    // Content view
    contentLayout.removeAllViews();
    contentLayout.addView(startView);

    APIImpl.stopBumpDetection();
  }

  /**
   * Idle: loops the hand animations, hides the spinner and signal, shows the start view, then
   * turns bump detection on.
   */
  private void onStatusIdle() {
    final Animation rightHand = AnimationUtils.loadAnimation(this, BumpResources.anim.bump_right_hand);
    final Animation leftHand = AnimationUtils.loadAnimation(this, BumpResources.anim.bump_left_hand);
    // The loaded animation resources must be AnimationSets or these casts throw.
    final AnimationLooper bumpLoop =
        new AnimationLooper(bumpLeftHand, (AnimationSet) leftHand, bumpRightHand,
            (AnimationSet) rightHand);
    bumpLoop.start();

    // Main title bar
    statusText.setText(resources.getString(BumpResources.string.bump_to_connect));
    progressSpinner.setVisibility(View.GONE);

    // Bump icons
    bumpSignalIcon.setVisibility(View.INVISIBLE);
    bumpIcon.setBackgroundDrawable(null);

    // Content view
    contentLayout.removeAllViews();
    contentLayout.addView(startView);

    // Start listening for bumps
    APIImpl.startBumpDetection();
  }

  /**
   * Replays two animation sets together, pausing one second between rounds, for as long as view B
   * still holds set B.
   */
  private static class AnimationLooper implements Animation.AnimationListener {
    public AnimationLooper(final View a, final AnimationSet as, final View b, final AnimationSet bs) {
      animViewA = a;
      animSetA = as;
      animViewB = b;
      animSetB = bs;

      // Only set B is observed, so the loop's timing follows B's end and A is restarted with it.
      animSetB.setAnimationListener(this);
    }

    public void start() {
      animViewA.startAnimation(animSetA);
      animViewB.startAnimation(animSetB);
    }

    @Override
    public void onAnimationEnd(final Animation a) {
      // Any status that replaces B's animation, for example with setAnimation(null), fails this
      // check; the listener is then removed and the loop stops for good.
      if (animViewB.getAnimation() == animSetB) {
        // start() runs again 1000 ms after B ends, on the thread that processes B's view posts.
        animViewB.postDelayed(new Runnable() {
          @Override
          public void run() {
            start();
          }
        }, 1000);
      } else {
        animSetB.setAnimationListener(null);
      }
    }

    @Override
    public void onAnimationRepeat(final Animation animation) {
    }

    @Override
    public void onAnimationStart(final Animation animation) {
    }

    private View animViewA, animViewB;
    private AnimationSet animSetA, animSetB;
  }

  /**
   * Connecting: stops the hands and starts the bump_signal frame animation as the icon background;
   * a new waiting view shows a please-wait prompt.
   */
  private void onStatusConnecting() {
    // Main title bar
    statusText.setText(resources.getString(BumpResources.string.bump_connecting));
    progressSpinner.setVisibility(View.GONE);

    // Bump icons
    bumpRightHand.setAnimation(null);
    bumpLeftHand.setAnimation(null);
    bumpSignalIcon.setVisibility(View.INVISIBLE);
    // The cast just below needs this resource to load as an AnimationDrawable, or it throws.
    bumpIcon.setBackgroundResource(BumpResources.anim.bump_signal);
    ((AnimationDrawable) bumpIcon.getBackground()).start();

    // Content view
    final View waitingView =
        getLayoutInflater().inflate(BumpResources.layout.bump_waiting_view, null);
    final TextView textView = (TextView) waitingView.findViewById(BumpResources.id.waiting_prompt);
    textView.setText(resources.getString(BumpResources.string.bump_please_wait));
    contentLayout.removeAllViews();
    contentLayout.addView(waitingView);
  }

  /**
   * Confirm: shows the signal icon and the reused confirm view with the remote name filled into
   * its prompt; the yes and no buttons lead to onConfirmBump and onRejectBump.
   */
  private void onStatusConfirm(final String remoteUser) {
    // Main title bar
    statusText.setText(BumpResources.string.bump_connecting);
    progressSpinner.setVisibility(View.GONE);

    // Bump icons
    bumpRightHand.setAnimation(null);
    bumpLeftHand.setAnimation(null);
    bumpSignalIcon.setVisibility(View.VISIBLE);
    bumpIcon.setBackgroundDrawable(null);

    // Fill the prompt
    final TextView prompt = (TextView) confirmView.findViewById(BumpResources.id.confirm_prompt);
    prompt.setText(resources.getString(BumpResources.string.bump_confirm_connect, remoteUser));

    // Content view
    contentLayout.removeAllViews();
    contentLayout.addView(confirmView);
  }

  /**
   * Waiting: like connecting but with the signal icon shown and a fresh waiting view whose prompt
   * names the remote user.
   */
  private void onStatusWaiting(final String remoteUser) {
    // Main title bar
    statusText.setText(resources.getString(BumpResources.string.bump_connecting));
    progressSpinner.setVisibility(View.GONE);

    // Bump icons
    bumpRightHand.setAnimation(null);
    bumpLeftHand.setAnimation(null);
    bumpSignalIcon.setVisibility(View.VISIBLE);
    bumpIcon.setBackgroundDrawable(null);

    // Content view
    final View waitingView =
        getLayoutInflater().inflate(BumpResources.layout.bump_waiting_view, null);
    final TextView textView = (TextView) waitingView.findViewById(BumpResources.id.waiting_prompt);
    textView.setText(resources.getString(BumpResources.string.bump_waiting_for, remoteUser));

    contentLayout.removeAllViews();
    contentLayout.addView(waitingView);
  }

  /**
   * Mailbox: same layout as waiting, with the prompt built from the bump_connected string and the
   * remote name.
   */
  private void onStatusMailbox(final String remoteUser) {
    // Main title bar
    statusText.setText(resources.getString(BumpResources.string.bump_connecting));
    progressSpinner.setVisibility(View.GONE);

    // Bump icons
    bumpRightHand.setAnimation(null);
    bumpLeftHand.setAnimation(null);
    bumpSignalIcon.setVisibility(View.VISIBLE);
    bumpIcon.setBackgroundDrawable(null);

    // Content view
    final View waitingView =
        getLayoutInflater().inflate(BumpResources.layout.bump_waiting_view, null);
    final TextView textView = (TextView) waitingView.findViewById(BumpResources.id.waiting_prompt);
    textView.setText(resources.getString(BumpResources.string.bump_connected, remoteUser));
    contentLayout.removeAllViews();
    contentLayout.addView(waitingView);
  }

  /**
   * Each call restarts the timer: a pending hide is dropped and a new one is queued 3000 ms later,
   * so rapid toasts stay up until 3 s after the last.
   */
  private void onShowToast(final CharSequence text) {
    isToastVisible = true;

    // Fade in the toast, and then after a little bit fade out the toast
    handler.removeMessages(MESSAGE_HIDE_TOAST);
    final AnimationSet animation =
        (AnimationSet) AnimationUtils.loadAnimation(this, BumpResources.anim.bump_slide_down);
    final TextView notify = (TextView) findViewById(BumpResources.id.notify);
    notify.setText(text);
    final ViewGroup notifyBar = ((ViewGroup) findViewById(BumpResources.id.notify_bar));
    notifyBar.setVisibility(View.VISIBLE);
    notifyBar.startAnimation(animation);
    handler.sendEmptyMessageDelayed(MESSAGE_HIDE_TOAST, 3000);
  }

  private void onHideToast() {
    // The flag makes a second hide, for example from setStatusConnecting after the timer already
    // fired, a no-op instead of replaying the slide-up.
    if (isToastVisible == false) {
      return;
    }
    isToastVisible = false;

    handler.removeMessages(MESSAGE_HIDE_TOAST);
    final AnimationSet animation =
        (AnimationSet) AnimationUtils.loadAnimation(this, BumpResources.anim.bump_slide_up);
    final ViewGroup notifyBar = ((ViewGroup) findViewById(BumpResources.id.notify_bar));
    notifyBar.startAnimation(animation);
  }

  //
  // ---BumpUIListener implementation---
  //
  @Override
  public void setStatusConfirm(final String remoteUser) {
    // Listener methods only post messages; the view work runs later in handleMessage after init
    // completes.
    final Message msg = handler.obtainMessage(MESSAGE_CONFIRM, remoteUser);
    handler.sendMessage(msg);
  }

  @Override
  public void setStatusConnecting() {
    // Posted before the connecting message so the handler hides any notice first, then switches
    // the view.
    handler.sendEmptyMessage(MESSAGE_HIDE_TOAST);
    handler.sendEmptyMessage(MESSAGE_CONNECTING);
  }

  @Override
  public void setStatusIdle() {
    handler.sendEmptyMessage(MESSAGE_IDLE);
  }

  @Override
  public void setStatusMailbox(final String remoteUser) {
    final Message msg = handler.obtainMessage(MESSAGE_MAILBOX, remoteUser);
    handler.sendMessage(msg);
  }

  @Override
  public void setStatusWaiting(final String remoteUser) {
    final Message msg = handler.obtainMessage(MESSAGE_WAITING, remoteUser);
    handler.sendMessage(msg);
  }

  @Override
  public void setStatusWarming() {
    handler.sendEmptyMessage(MESSAGE_WARMING);
  }

  @Override
  public void showToast(final String message) {
    final Message msg = handler.obtainMessage(MESSAGE_TOAST, message);
    handler.sendMessage(msg);
  }

  @Override
  public void showToast(final int resId, final String name) {
    // The text is formatted here on the caller's thread from the resources field, which onCreate
    // sets; only the finished string is posted.
    final String msgString = resources.getString(resId, name);
    final Message msg = handler.obtainMessage(MESSAGE_TOAST, msgString);
    handler.sendMessage(msg);
  }

  @Override
  public void showOtherUserCanceled(final String name) {
    // Forwards to the two-argument showToast with the other-canceled string, so the remote name is
    // filled into that template.
    showToast(BumpResources.string.bump_other_canceled, name);
  }
}
