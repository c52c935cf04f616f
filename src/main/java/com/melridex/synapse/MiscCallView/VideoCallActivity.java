/*
 * Hosts a video call screen with a GL display surface, a camera preview surface, and start and
 * stop buttons. onCreate wraps each surface in a holder object, a DisplayWindow or a PreviewState.
 * It registers a SurfaceCallback on each SurfaceHolder so surface lifecycle events reach that
 * holder. Pressing start hands both holders and the current display rotation to the engine reached
 * through the SnailPhoneManager singleton. Pressing stop calls that engine's stop.
 */
package com.melridex.synapse.MiscCallView;

import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.melridex.neutron.android.SystemInfo;
import com.melridex.synapse.BaseActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseService;
import com.melridex.videolayer.android.display.DisplayWindow;

import app.audio.SnailPhoneManager;
import app.gl.IdleRenderer;
import app.surface.PreviewState;
import app.surface.SurfaceCallback;

import render.RenderTarget;

public class VideoCallActivity extends BaseActivity implements View.OnClickListener
{
    public static final String LOGTAG = "VideoCallActivity";
    
    /**
     * Obtained in onCreate; the engine behind it drives both start and stop.
     */
    private SnailPhoneManager mSPManager;
    
    private GLSurfaceView mSvDisplay;
    private SurfaceView mSvPreview;
    
    private DisplayWindow mDisplayWindow;
    private PreviewState mPreviewWindow;
    private Button mBtnVLStart;
    private Button mBtnVLStop;
    
    
    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.videocall_btnVLStart:
            {
                // Rotation is read at press time, so starting after turning the device uses the
                // new orientation.
                int rotation = SystemInfo.Compatibility.getRotationDegree(getWindowManager().getDefaultDisplay());
                // These are the current view sizes, which are 0 if the views have not been laid
                // out yet.
                Log.i(LOGTAG, "+ display surface: " + mSvDisplay.getWidth() + "x" + mSvDisplay.getHeight());
                Log.i(LOGTAG, "+ preview surface: " + mSvPreview.getWidth() + "x" + mSvPreview.getHeight() + " / rotation: " + rotation);
                mSPManager.iterationHelper.manager.engine.vlStart(mDisplayWindow, mPreviewWindow, rotation);
                break;
            }
            case R.id.videocall_btnVLStop:
                mSPManager.iterationHelper.manager.engine.vlStop();
                break;
        }
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videocall);
        
        // If the service is not alive, the activity returns RESULT_CANCELED and stops before any
        // view or engine wiring, so none of the fields below are set.
        if (SynapseService.doCheckDead(this))
        {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        
        mSPManager = SnailPhoneManager.getInstance();
        
        
        mSvDisplay = (GLSurfaceView) findViewById(R.id.videocall_svDisplay);
        mSvPreview = (SurfaceView) findViewById(R.id.videocall_svPreview);
        mBtnVLStart = (Button)findViewById(R.id.videocall_btnVLStart);
        mBtnVLStop = (Button)findViewById(R.id.videocall_btnVLStop);
        mBtnVLStart.setOnClickListener(this);
        mBtnVLStop.setOnClickListener(this);
        // The preview is placed above the display surface in Z order so it stays visible where the
        // two overlap.
        mSvDisplay.setZOrderOnTop(false);
        mSvPreview.setZOrderOnTop(true);
        
        
        {
            final GLSurfaceView sv = mSvDisplay;
            // Both callbacks are empty, so surface readiness and destruction trigger nothing here
            // beyond what SurfaceCallback does with the holder.
            final RenderTarget rnd = new RenderTarget() {
                @Override
                public void onSurfaceReady(SurfaceView surfaceView) {
                    
                }
                
                @Override
                public void onSurfaceDestroyed() {
                    
                }
            };
            
            mDisplayWindow = new DisplayWindow();
            mDisplayWindow.surfaceView = sv;
            // sv is declared as GLSurfaceView, so this is true whenever mSvDisplay is non-null,
            // because instanceof is false only for null here.
            mDisplayWindow.visible = sv instanceof GLSurfaceView;
            mDisplayWindow.renderer = rnd;
            
            sv.getHolder().addCallback(new SurfaceCallback(mDisplayWindow, 1));
            
            // GLSurfaceView needs its renderer before the surface is created, and setRenderMode
            // must follow setRenderer. With RENDERMODE_WHEN_DIRTY, IdleRenderer draws only when a
            // render is requested.
            if (mDisplayWindow.visible)
            {
                sv.setRenderer(new IdleRenderer());
                sv.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            }
        }
        
        {
            final SurfaceView sv = mSvPreview;
            final RenderTarget lis = new RenderTarget() {
                @Override
                public void onSurfaceReady(SurfaceView surfaceView) {
                    
                }
                
                @Override
                public void onSurfaceDestroyed() {
                    
                }
            };
            PreviewState pvsSub = new PreviewState();
            pvsSub.surfaceView = sv;
            // Push-buffer type is the legacy surface type older Android versions required for
            // camera preview; newer versions ignore it.
            sv.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            pvsSub.listener = lis;
            mPreviewWindow = pvsSub;
            
            sv.getHolder().addCallback(new SurfaceCallback(pvsSub, 0));
        }
    }
}
