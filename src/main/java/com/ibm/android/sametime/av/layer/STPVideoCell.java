/*
 * Layout that hosts one SurfaceView for either the local camera or a remote stream and sizes
 * itself to keep aspectRatio. The constructors read attributes when they are given, then create or
 * reuse the surface view, then attach a player. The player is the surface holder's callback and is
 * registered with StpManager's existing instance. If no StpManager instance exists, or a local
 * cell is already registered, a LOCAL cell gets no player. onMeasure derives whichever dimension
 * is free from the other through aspectRatio and clamps it to the suggested minimum and the
 * allowed maximum.
 */
package com.ibm.android.sametime.av.layer;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.ibm.android.sametime.av.R;

import app.av.callback.STAvApi;
import app.softphone.events.LocalMedia;
import app.softphone.events.RemoteVideoPlayer;
import app.softphone.events.StpManager;
import app.softphone.events.VideoPlayer;
import app.log.AppLogger;

/**
 * STPVideoCell can display video, either remote or self. Each instance has its own
 * android.view.SurfaceView, attached to a {@link RemoteVideoPlayer} or {@link LocalMedia} instance.
 */
public class STPVideoCell extends RelativeLayout
{
    public enum VideoMode {
        LOCAL,
        REMOTE;
    }

    /**
     * Either a LocalMedia or a RemoteVideoPlayer according to videoMode; it is null until
     * attachPlayer succeeds and again after terminate.
     */
    public VideoPlayer player;

    public boolean expired;
    public SurfaceView surfaceView;
    /**
     * Width divided by height; scaleByAspect and scaleByInverseAspect use it in onMeasure.
     */
    public float aspectRatio = 16 / 9f;
    /**
     * Stays LOCAL when a cell is built without attributes, because only the attribute constructors
     * call readAttributes.
     */
    public VideoMode videoMode = VideoMode.LOCAL;


    /**
     * Attaches a local or remote player to the surface view, depending on the video mode.
     */
    public void attachPlayer()
    {
        if (StpManager.getExistingInstance() == null)
        {
            return;
        }

        // Registration happens last in each branch, so a failure while creating the player leaves
        // StpManager unchanged.
        switch (videoMode)
        {
            case LOCAL:
                // The local camera is shown in one cell only; if StpManager already has a local
                // cell, this one gets no player.
                if (StpManager.getExistingInstance().getLocalCell() != null)
                {
                    return;
                }
                try
                {
                    AppLogger.fine("Attach local player");
                    player = new LocalMedia();
                    surfaceView.getHolder().addCallback(player);
                    surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                    StpManager.getExistingInstance().setLocalCell(this);
                } catch (Exception e)
                {
                    AppLogger.fine("Failed attaching local player. " + e.toString());
                }
                break;
            case REMOTE:
                try
                {
                    AppLogger.fine("Attach remote player");
                    player = new RemoteVideoPlayer();
                    ((RemoteVideoPlayer) player).setStreamId(-99);
                    surfaceView.getHolder().addCallback(player);
                    // Remote cells are appended to StpManager's list, so attaching twice adds this
                    // cell twice.
                    StpManager.getExistingInstance().getVideoCells().add(this);
                } catch (Exception e)
                {
                    AppLogger.fine("Failed attaching remote player. " + e.toString());
                }
                break;
        }
    }

	public STPVideoCell(Context context) {
        super(context);
        createSurfaceView(context);
        attachPlayer();
    }

    public STPVideoCell(Context context, AttributeSet attr) {
		super(context, attr);
        // readAttributes must run before createSurfaceView and attachPlayer, since both branch on
        // videoMode.
        readAttributes(context, attr);
        createSurfaceView(context);
        attachPlayer();
	}

	public STPVideoCell(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
        readAttributes(context, attr);
        createSurfaceView(context);
        attachPlayer();
	}

    public float getAspectRatio()
    {
        return aspectRatio;
    }

    public LocalMedia getLocalPlayer()
    {
        // Casts player without a check; it returns null in REMOTE mode and also whenever no player
        // was attached.
        return VideoMode.REMOTE == videoMode ? null : (LocalMedia) player;
    }

    public RemoteVideoPlayer getRemotePlayer()
    {
        return VideoMode.LOCAL == videoMode ? null : (RemoteVideoPlayer) player;
    }

    public SurfaceView getSurfaceView()
    {
        return surfaceView;
    }

    public boolean isExpired()
    {
        return expired;
    }

    public void pausePlayer()
    {
        // Only remote streams are paused; the local camera view keeps running.
        if (VideoMode.LOCAL != videoMode && player != null)
            player.stopView();
    }

    public void resumePlayer()
    {
        if (VideoMode.LOCAL != videoMode && player != null)
            player.startView();
    }

    public void setDisplayName(String displayName)
    {}

    public void setIsActive(boolean isActive)
    {

    }

    public void setParticipantId(String participantId)
    {}

    /**
     * Release and reset player (data)
     */
    public void terminate()
    {
        AppLogger.fine("STPVideoCell:onTerminate terminate video");
        // After this, pausePlayer and resumePlayer do nothing until a new player is attached.
        if (player == null)
            return;
        player.stopView();
        player = null;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // combines both modes into one value: width mode ^ (height mode >> 4)
        int mode = MeasureSpec.getMode(widthMeasureSpec) ^ (MeasureSpec.getMode(heightMeasureSpec) >> 4);
        switch (mode) {
            case MeasureSpec.AT_MOST ^ (MeasureSpec.EXACTLY >> 4) :
            case MeasureSpec.UNSPECIFIED ^ (MeasureSpec.EXACTLY >> 4) :
                // Height is fixed, so width becomes height × aspectRatio clamped to [minimum
                // width, given width], e.g. 900 at 16/9 gives 1600.
                width = clampWidth(height, getSuggestedMinimumWidth(), width);
                break;
            case MeasureSpec.EXACTLY ^ (MeasureSpec.AT_MOST >> 4) :
            case MeasureSpec.EXACTLY ^ (MeasureSpec.UNSPECIFIED >> 4) :
                // Width is fixed, so height becomes width ÷ aspectRatio, e.g. 1600 at 16/9 gives
                // 900, then is clamped to [minimum height, given height].
                height = clampHeight(width, getSuggestedMinimumHeight(), height);
                break;
            case MeasureSpec.EXACTLY ^ (MeasureSpec.EXACTLY >> 4) :
                break;
            case MeasureSpec.AT_MOST ^ (MeasureSpec.UNSPECIFIED >> 4) :
            case MeasureSpec.UNSPECIFIED ^ (MeasureSpec.AT_MOST >> 4) :
            case MeasureSpec.UNSPECIFIED ^ (MeasureSpec.UNSPECIFIED >> 4) :
            case MeasureSpec.AT_MOST ^ (MeasureSpec.AT_MOST >> 4) :
                // Both sides are flexible. With 1280×1000 at 16/9, newHeight 720 fits, giving
                // 1280×720. With 1280×600, 720 does not fit, so width becomes 1066 and height
                // stays 600.
                int newHeight = scaleByInverseAspect(width);
                if (getSuggestedMinimumHeight() <= newHeight && newHeight <= height)
                {
                    height = newHeight;
                } else {
                    width = scaleByAspect(height);
                }
                break;
            default:
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
        }
        // The chosen size is passed on as exact specs, so RelativeLayout measures its children,
        // including the surface view, at that size.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    public void setAspectRatio(float aspectRatio)
    {
        this.aspectRatio = aspectRatio;
        invalidate();
    }

    public void setExpired(boolean expired)
    {
        this.expired = expired;
    }

    public int scaleByAspect(int height)
    {
        // The cast truncates toward zero, e.g. 600 × 16/9 = 1066.67 gives 1066.
        return (int)(height * aspectRatio);
    }

    public int clampWidth(int height, int min, int max)
    {
        return Math.min(Math.max(scaleByAspect(height), min), max);
    }

    public int scaleByInverseAspect(int width)
    {
        return (int)(width / aspectRatio);
    }

    public int clampHeight(int width, int min, int max)
    {
        return Math.min(Math.max(scaleByInverseAspect(width), min), max);
    }

    public void createSurfaceView(Context context)
    {
        // In local mode a surface view supplied through STAvApi is reused instead of creating a
        // new one.
        if (VideoMode.LOCAL == videoMode && STAvApi.getVideoSurface() != null)
        {
            AppLogger.fine("Using premade SurfaceView for local video");
            surfaceView = STAvApi.getVideoSurface();
            // A view can have only one parent, so the reused surface is removed from the cell that
            // held it before; that parent is assumed to be an STPVideoCell.
            if (surfaceView.getParent() != null)
                ((STPVideoCell) surfaceView.getParent()).removeView(surfaceView);
        } else {
            surfaceView = new SurfaceView(context);
        }

        LayoutParams lp = (LayoutParams) generateDefaultLayoutParams();
        lp.height = LayoutParams.MATCH_PARENT;
        lp.width = LayoutParams.MATCH_PARENT;
        addView(surfaceView, lp);
    }
    public void readAttributes(Context context, AttributeSet attributes)
    {
        TypedArray a = context.obtainStyledAttributes(attributes, R.styleable.STPVideoCell);
        aspectRatio = a.getFloat(R.styleable.STPVideoCell_aspectRatio, 16 / 9f);
        // The attribute integer indexes the enum: 0 is LOCAL, 1 is REMOTE, and any other value
        // throws ArrayIndexOutOfBoundsException.
        videoMode = VideoMode.values()[a.getInteger(R.styleable.STPVideoCell_videoMode, VideoMode.LOCAL.ordinal())];
        a.recycle();
        AppLogger.traceExit("aspectRatio(%f), mode(%s)", aspectRatio, videoMode);
    }
}
