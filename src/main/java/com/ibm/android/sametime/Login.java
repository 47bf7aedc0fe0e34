/*
 * Hosts the login screen in a single fragment container. On creation it may back out at once: this
 * happens when other activities share its task and it was either brought to the front or opened
 * from a notification. Otherwise it sets up the window and waits until the shared crypto instance
 * is active before adding the login fragment. The wait uses a one-shot state listener, which
 * onDestroy removes if it never fired. Back presses reach the fragment first.
 */
package com.ibm.android.sametime;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentTransaction;

import app.crypto.AppCrypto;
import app.log.AppLogger;
import app.login.LoginFragment;

import com.ibm.android.sametime.ui.AbstractActivity;

import java.util.List;

public class Login extends AbstractActivity {

   /**
    * Assigned only in showFragment, so it stays null after a restore from saved state and back
    * presses then fall through to the default handling.
    */
   public LoginFragment fragment;
   /**
    * Kept because showFragment may run later from the crypto listener and needs to tell a fresh
    * start from a restore.
    */
   public Bundle savedState;
   /**
    * Non-null only while a listener is registered and still waiting for the ACTIVE state.
    */
   private AppCrypto.StateListener cryptoListener;

   @Override
   public void onBackPressed() {
      AppLogger.traceEntry();

      // A back press the fragment consumes (closing its status view) is not passed to the default
      // handling.
      if( fragment == null || !fragment.onBackPressed() ) {
         super.onBackPressed();
      }
   }

   @Override
   public void onCreate( final Bundle savedInstanceState ) {
      final int flags = getIntent().getFlags();
      savedState = savedInstanceState;

      AppLogger.fine( "intent flags = [0x%s", Integer.toHexString( flags ) );
      super.onCreate( savedInstanceState );
      final ActivityManager am = (ActivityManager) getApplicationContext().getSystemService( Activity.ACTIVITY_SERVICE );

      // get the info from the currently running task
      final List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks( 1 );
      // Only the top task is queried; for example, with two activities running and
      // FLAG_ACTIVITY_BROUGHT_TO_FRONT set, the launch is treated as a back press and returns
      // before any layout is set.
      if( taskInfo.get( 0 ).numRunning > 1 && ( ( flags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT ) != 0 || getIntent().hasExtra( "notification" ) ) ) {
         AppLogger.fine( "multiple activities(%d), go back on login", taskInfo.get( 0 ).numRunning );
         onBackPressed();
         return;
      }
      else {
         // Removing the title must be requested before setContentView, which is why this comes
         // first.
         if( SametimeApplication.isTablet() ) {
            requestWindowFeature( Window.FEATURE_NO_TITLE );
            getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
         }

         setContentView( R.layout.fragment_container );

         AppLogger.fine( "savedInstanceState = %s", savedInstanceState );
         if( !SametimeApplication.isTablet() ) {
            final ActionBar actionBar = getActionBar();
            if( actionBar != null ) {
               actionBar.setBackgroundDrawable( getResources().getDrawable( R.drawable.cordoroy_tiled ) );
               actionBar.setTitle( getResources().getString( R.string.LABEL_LOG_IN ) );
               actionBar.setIcon( R.drawable.launch_icon );
            }
         }
      }

      // When crypto is not yet active, adding the fragment is deferred until the listener sees the
      // switch to ACTIVE.
      if( !AppCrypto.getInstance().isActive() ) {
         cryptoListener = new AppCrypto.StateListener() {

            @Override
            public void onStateChanged( final AppCrypto.State newState, final AppCrypto.State oldState ) {
               // The listener acts on a transition whose new state is ACTIVE, then unregisters
               // itself so it runs once.
               if( newState == AppCrypto.State.ACTIVE ) {
                  onCryptoActive( Login.this );
                  AppCrypto.getInstance().removeStateListener( this );
                  cryptoListener = null;
               }
            }
         };
         AppCrypto.getInstance().addStateListener( cryptoListener );
      }
      else {
         showFragment();
      }
   }

   public static void onCryptoActive( final Login instance )
   {
      instance.showFragment();
   }

   @Override
   public void onDestroy() {
      // Removing a listener that never fired keeps it from calling showFragment on a destroyed
      // activity.
      if( cryptoListener != null ) {
         AppCrypto.getInstance().removeStateListener( cryptoListener );
         cryptoListener = null;
      }
      super.onDestroy();
   }
   
   public final void showFragment() {
      AppLogger.traceEntry();

      // With saved state the fragment manager restores the earlier fragment itself, so a second
      // one is not added.
      if(savedState==null){
         fragment = LoginFragment.obtainInstance( null );
      	
         final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
         transaction.replace( R.id.fragment_container, fragment );
         transaction.commit();
      }
   }

}
