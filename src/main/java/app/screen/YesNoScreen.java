/*
 * Confirmation dialog that reuses MenuScreen's option layout but replaces its buttons with NO
 * (event 4) and YES (event 3). YES dispatches Fonts.confirmAction and closes, while NO closes
 * only. Key 12 acts as YES and key 11 closes, and other keys fall through to the base handling.
 */
package app.screen;

import app.ui.Fonts;
import app.ui.RootWidget;

import mojo.Base;
import mojo.DataReader;

public final class YesNoScreen extends MenuScreen {

    @Override
    public final void buildButtons( RootWidget rw )
    {
        addImageButton( rw, 4, Base.NLS("NO"), null, -1 );
        addNavButton( rw, 3, Base.NLS("YES"), null );
    }

    @Override
    public final void onWidgetEvent( int v, Object ar )
    {
        // The full value is matched, so option rows' open events are ignored here.
        switch ( v )
        {
            case 3:
                mojo.Application.instance.dispatchEvent(Fonts.confirmAction, false);
                close();
                break;
            case 4:
                close();
                break;
        }
    }

    @Override
    public final void keyPressed( int mods, int k )
    {
        if ( k == 12  )
        {
            onWidgetEvent( 3, null );
        }
        else if ( k == 11  )
        {
            close();
        }
        else
        {
            super.keyPressed( mods, k );
        }
    }

    @Override
    public final void readDatum( DataReader d )
    {
        showBackground = true;
        // Only the option list is read, with no flag, title, version or author before it.
        readOptions( d );
    }
}
