/*
 * Plugin that initializes MiGlobalGameSdk with an app key when loaded and shows the SDK's rating
 * dialog. The singleton is built through LXSystemUtil.makePluginObject. setAppKey only has an
 * effect if it is called before the plugin loads, because loadPlugin passes the current key to the
 * SDK. The dialog's star choice is stored for getRatingStarValue, and results for the two feedback
 * request codes return through activityResult.
 */
package com.ralnovio.plugins.miui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.ralnovio.cydabex.LXSystemUtil;
import com.cydabex.LXBasePlugin;
import com.xiaomi.ggsdk.MiGlobalGameSdk;
import com.xiaomi.ggsdk.ui.RatingDialogBuilder;

public class UnityRateUSPlugin extends LXBasePlugin {

    /**
     * Both codes sit just above REQUEST_PLUGIN_CODE_BASE (5000): NONE is the request code given to
     * the dialog builder, and USER is the one used when jumping to feedback.
     */
    public final static int FEEDBACK_NONE_REQUEST_CODE = 5001;
    public final static int FEEDBACK_USER_REQUEST_CODE = 5002;

    private static UnityRateUSPlugin _singleton = null;
    private static String _appKey = "YOUR_APP_KEY";

    public static UnityRateUSPlugin getSingleton( ) {
        if( _singleton == null ) {
            _singleton = LXSystemUtil.getSingleton( ).makePluginObject( UnityRateUSPlugin.class );
        }

        return _singleton;
    }

    public static void setAppKey( String key ) {
        _appKey = key;
    }

    private Dialog _ratingDialog;
    /**
     * Stays 5 until the rating listener reports a value.
     */
    private int _ratingStarValue = 5;

    public UnityRateUSPlugin( String name, Context context ) {
        super( name, context );
    }

    public int getRatingStarValue( ) {
        return _ratingStarValue;
    }

    @Override
    public boolean loadPlugin( ) {
        if( super.loadPlugin( ) == false ) {
            return false;
        }

        Log.println( Log.INFO, "CYDABEX", "<Module> Loading plugin : " + getPluginName( ) );

        MiGlobalGameSdk.init( _appKey );
        Log.println( Log.INFO, "CYDABEX", "<Module> (" + getPluginName( ) + ") : key (" + _appKey + ")" );

        return true;
    }

    public void showDialog( String title ) {
        procShowDialog( title, "" );
    }

    public void showDialog( String title, String content ) {
        procShowDialog( title, content );
    }

    private void procShowDialog( String title, String content ) {
        // Only a dialog that is showing is dismissed; a hidden one keeps its reference until it is
        // replaced below.
        if( (_ratingDialog != null) && (_ratingDialog.isShowing( ) == true) ) {
            _ratingDialog.dismiss( );
            _ratingDialog = null;
        }

        // _context must be an Activity, because it is cast here and again in the feedback
        // listener.
        RatingDialogBuilder b = new RatingDialogBuilder( (Activity)_context );
        b.setCancelable( false )
                .setTitle( title )
                .setContent( content )
                .setFirstOptionTitle( "Feedback" )
                .setSecondOptionTitle( "Close" )
                .hideFirstOption( )
                .setFirstOptionListener( new View.OnClickListener( ) {
                    @Override
                    public void onClick( View v ) {
                        RatingDialogBuilder.jumpToFeedback( (Activity)_context, FEEDBACK_USER_REQUEST_CODE );
                    }
                } )
                .setSecondOptionListener( new View.OnClickListener( ) {
                    @Override
                    public void onClick( View v ) {
                        // Clearing the field here means the next showDialog does not try to
                        // dismiss this dialog a second time.
                        _ratingDialog.dismiss( );
                        _ratingDialog = null;
                    }
                } )
                .setRatingListener( new RatingDialogBuilder.RatingValueListener( ) {
                    @Override
                    public void onRatingValue( int ratingValue ) {
                        _ratingStarValue = ratingValue;
                    }
                } )
                .setRequestCode( FEEDBACK_NONE_REQUEST_CODE );

        // The shown dialog is kept so a later showDialog or the Close button can dismiss it.
        _ratingDialog= b.show( );
    }

    @Override
    public void activityResult( int requestCode, int resultCode, @Nullable Intent data ) {
        super.activityResult( requestCode, resultCode, data );
        // Both feedback codes are handled the same way, and only when resultCode is RESULT_OK and
        // data is non-null; other request codes are ignored.
        switch( requestCode ) {
            case FEEDBACK_NONE_REQUEST_CODE:
            case FEEDBACK_USER_REQUEST_CODE:
                if( resultCode == Activity.RESULT_OK && data != null ) {
                  data.getStringExtra( "content" );
                  data.getStringExtra( "email" );
                }
                break;
        }
    }
}
