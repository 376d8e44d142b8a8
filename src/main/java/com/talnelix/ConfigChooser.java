/*
 * Chooses an EGL config for GLSurfaceView by scanning every config the display reports, and offers
 * a static helper that reads the GL extension string through a throwaway pbuffer context.
 * chooseConfig tries four requirement sets from strict to loose. For each set, getConfigFor
 * returns the first config in eglGetConfigs order that meets the depth, red and stencil limits,
 * has the renderable bit for the requested client version, and, when asked, supports a matching
 * surface type.
 */
package com.talnelix;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class ConfigChooser implements GLSurfaceView.EGLConfigChooser
{
    public static final int EGL_OPENGL_ES2_BIT = 4;
    public static final int EGL_OPENGL_ES3_BIT_KHR = 64;
    public static final int EGL_OPENGL_ES_BIT = 1;

    /**
     * Values 1, 2 and 3 each select a renderable-type bit to require. Any other value skips the
     * version filter.
     */
    private int     mEGLContextClientVersion = 1;
    /**
     * 0 turns off the surface-type check. Otherwise a config must share at least one bit with this
     * mask.
     */
    private int     mSurfaceType = 0;

    public
    ConfigChooser( int EGLContextClientVersion, int surfaceType )
    {
        mEGLContextClientVersion = EGLContextClientVersion;
        mSurfaceType = surfaceType;
    }

    @Override
    public EGLConfig
    chooseConfig( EGL10 egl, EGLDisplay display )
    {
        EGLConfig config;

        // The order of preference is: depth 24 with no stencil, depth 24 with any stencil, depth
        // 16 with no stencil, depth 16 with any stencil. All four require a red size of at least
        // 8, and the method returns null if every pass fails.
        if ( (config = getConfigFor( egl, display, 24, 8, 0 )) != null )
            return config;

        if ( (config = getConfigFor( egl, display, 24, 8, -1 )) != null )
            return config;

        if ( (config = getConfigFor( egl, display, 16, 8, 0 )) != null )
            return config;

        if ( (config = getConfigFor( egl, display, 16, 8, -1 )) != null )
            return config;

        return null;
    }

    // suitableStencil of -1 accepts any stencil size
    private EGLConfig
    getConfigFor( EGL10 egl, EGLDisplay display, int minSuitableDepth, int minSuitableRed, int suitableStencil )
    {
            int[] num_config = new int[ 1 ];
            // The first call passes a null array and only fills in the count. The second call
            // fills an array of that size.
            egl.eglGetConfigs( display, null, 0, num_config );

            int numConfigs = num_config[ 0 ];
            EGLConfig[] configs = new EGLConfig[ numConfigs ];
            egl.eglGetConfigs( display, configs, numConfigs, num_config );

            for ( int i=0; i<numConfigs; i++ )
            {
                int[] depth = new int[1];
                int[] red = new int[1];
                int[] stencil = new int[1];
                int[] renderType = new int[ 1 ];
                int[] surfaceTypeValue = new int[1];

                egl.eglGetConfigAttrib( display, configs[ i ], EGL10.EGL_DEPTH_SIZE, depth );
                egl.eglGetConfigAttrib( display, configs[ i ], EGL10.EGL_RED_SIZE, red );
                egl.eglGetConfigAttrib( display, configs[ i ], EGL10.EGL_STENCIL_SIZE, stencil );

                egl.eglGetConfigAttrib( display, configs[i], EGL10.EGL_RENDERABLE_TYPE, renderType );

                egl.eglGetConfigAttrib( display, configs[i], EGL10.EGL_SURFACE_TYPE, surfaceTypeValue );

                EGLConfig result = null;
                // Apart from the stencil test, both branches apply the same depth and red
                // minimums.
                if ( suitableStencil == -1 )
                {
                    if ( depth[0] >= minSuitableDepth &&
                            red[0] >= minSuitableRed )
                    {
                        result = configs[i];
                    }
                }
                else
                {
                    if ( depth[0] >= minSuitableDepth &&
                            red[0] >= minSuitableRed &&
                            stencil[0] == suitableStencil )
                    {
                        result = configs[i];
                    }
                }
                // Each version filter applies only when the client version matches, so at most one
                // of the three can reject a config.
                if ( result != null &&
                        mEGLContextClientVersion == 1 &&
                        (renderType[ 0 ] & EGL_OPENGL_ES_BIT) == 0 )
                    result = null;

                if ( result != null &&
                        mEGLContextClientVersion == 2 &&
                        (renderType[ 0 ] & EGL_OPENGL_ES2_BIT) == 0 )
                    result = null;

                if ( result != null &&
                        mEGLContextClientVersion == 3 &&
                        (renderType[ 0 ] & EGL_OPENGL_ES3_BIT_KHR) == 0 )
                    result = null;

                // Example: with the mask set to EGL_PBUFFER_BIT, a config whose surface type is
                // WINDOW|PBUFFER passes, while one that is WINDOW only is rejected.
                if ( result != null &&
                        mSurfaceType != 0 &&
                        (mSurfaceType & surfaceTypeValue[0]) == 0 )
                    result = null;

                // No scoring is done. The first config that passes wins, so the driver's ordering
                // decides between equal candidates.
                if ( result != null )
                    return result;
            }
            return null;
    }

    public static String[] getExtensions()
    {
        Log.d( "GLQUERY", "EGL===============" );
        Log.d( "GLQUERY", "==================" );
        EGL10 egl = (EGL10)EGLContext.getEGL();
        // The current context, display and surfaces are saved so they can be made current again at
        // the end.
        EGLContext prevContext = egl.eglGetCurrentContext();

        EGLDisplay prevDisplay = egl.eglGetCurrentDisplay();
        EGLSurface prevDrawSurface = egl.eglGetCurrentSurface( EGL10.EGL_DRAW );
        EGLSurface prevReadSurface = egl.eglGetCurrentSurface( EGL10.EGL_READ );

        EGLDisplay display = egl.eglGetDisplay( EGL10.EGL_DEFAULT_DISPLAY );

        egl.eglInitialize( display, null );
        int err = egl.eglGetError();
        String erstring = "";
        // On failure, the method returns a one-element array holding "Err:" followed by the EGL
        // error code.
        if ( err != EGL10.EGL_SUCCESS )
        {
            erstring += "Err:" + err;
            return new String[] {erstring};
        }

        // Asks for an ES 1 config that supports pbuffers, because a pbuffer surface is created
        // below.
        ConfigChooser chooser = new ConfigChooser( 1, EGL10.EGL_PBUFFER_BIT );
        EGLConfig config = chooser.chooseConfig( egl, display );

        EGLContext context = egl.eglCreateContext( display, config, EGL10.EGL_NO_CONTEXT, null );
        err = egl.eglGetError();
        erstring = "";
        if ( err != EGL10.EGL_SUCCESS )
        {
            erstring += "Err:" + err;
            return new String[] {erstring};
        }


        // Requests a 32x32 pbuffer. EGL_LARGEST_PBUFFER lets EGL return the largest available
        // pbuffer if that size cannot be allocated.
        int[] pbufferAttribs = {
                EGL10.EGL_WIDTH, 32,
                EGL10.EGL_HEIGHT, 32,
                EGL10.EGL_LARGEST_PBUFFER, 1,
                EGL10.EGL_NONE
        };

        EGLSurface pbuffer = egl.eglCreatePbufferSurface( display, config, pbufferAttribs );
        err = egl.eglGetError();
        erstring = "";
        if ( err != EGL10.EGL_SUCCESS )
        {
            erstring += "Err:"+err;
            return new String[] { erstring };
        }

        // A context must be current before glGetString can return anything.
        egl.eglMakeCurrent( display, pbuffer, pbuffer, context );
        err = egl.eglGetError();
        if ( err != EGL10.EGL_SUCCESS )
        {
            erstring += "Err:"+err;
            return new String[] { erstring };
        }

        GL10 gl = (GL10)context.getGL();
        String ext = gl.glGetString( GL10.GL_EXTENSIONS );

        // If the string is null, the result is a one-element array holding an empty string.
        String[] extList = { "" };
        if ( ext != null )
            extList = ext.split("\\s+");

        for ( String s : extList )
            Log.d( "GLQUERY", s );

        Log.d( "GLQUERY", "Version: "+ gl.glGetString( GL10.GL_VERSION ) );

        // The temporary context is unbound and the display terminated before the saved state is
        // restored.
        egl.eglMakeCurrent( display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT );
        egl.eglTerminate( display );

        egl.eglMakeCurrent( prevDisplay, prevDrawSurface, prevReadSurface, prevContext );
        return extList;
    }
}
