/*
 * Builds a scrollable menu scene from a record read off a DataReader. readDatum reads a flag bit,
 * then title, version and author strings, then readOptions fills the parallel names, values and
 * optionFlags arrays, so it must run before buildScene. buildScene lays out the title, author and
 * a "Version" line, then one entry per option. Options that carry a value become rows whose event
 * id encodes their index, and onWidgetEvent decodes it to open that value as a URI.
 */
package app.screen;

import android.content.Intent;
import android.net.Uri;

import app.draw.CharBuilder;
import app.draw.TextUtil;
import app.text.Font;
import app.ui.Fonts;
import app.ui.FlexLayout;
import app.ui.ImageWidget;
import app.ui.Label;
import app.ui.LayoutParams;
import app.ui.RootWidget;
import app.ui.ScrollGroup;
import app.ui.WidgetGroup;

import mojo.Base;
import mojo.DataReader;
import mojo.TextureRegion;
import mojo.Platform;

public class MenuScreen extends BaseScreen {

    /**
     * Set by readDatum, so it points at the most recently read menu.
     */
    public static MenuScreen instance;

    /**
     * Bit 0 comes from readDatum and switches the horizontal alignment of entries from 1 to 2.
     */
    public int flags;
    public String label;
    public String version;

    public String[] names;
    public String[] values; // may be null at index
    /**
     * Low byte is read from the stream as is, and bit 0x100 is set from a separate stream bit in
     * readOptions.
     */
    public int[] optionFlags;

    public String author;

    @Override
    public final void buildScene( RootWidget rw, WidgetGroup parent )
    {
        int m = Fonts.margin;
        // Top and bottom margins scale with screen width, while left and right use the fixed
        // margin.
        int mT = percentOfWidth( Fonts.marginPercent );
        setLayout( parent, m, mT, m, mT );
        parent.layout = new FlexLayout( Fonts.spacing, 2 );

        LayoutParams lp1 = new LayoutParams();
        lp1.marginLeft = 0;
        lp1.marginTop = 0;
        lp1.marginRight = 0;
        lp1.marginBottom = 0;
        lp1.alignX = ( flags & 1 ) != 0 ? 2 : 1;

        LayoutParams lp2 = new LayoutParams();
        // Link entries reuse lp1's alignment but are indented by 12.
        lp2.marginLeft = 12 ;
        lp2.marginTop = 0;
        lp2.marginRight = 0;
        lp2.marginBottom = 0;
        lp2.alignX = lp1.alignX;

        LayoutParams lp3 = getCachedTile( 1, 4 );

        LayoutParams lp4 = getCachedTile( 1, 3 );

        Font f3 = Fonts.optionFont;
        Font f0 = Fonts.titleFont;
        Font frost = Fonts.infoFont;

        ScrollGroup sg = new ScrollGroup();
        sg.layout = new FlexLayout( 0, 2 );
        parent.addChild( sg );

        Label l;
        l = addButton( sg, label, f0, Fonts.titleStyle, lp1 );
        l.alignment = 0x80;
        l.onChange();
        addButton( sg, author, frost, Fonts.infoStyle, lp1 );

        CharBuilder cb = new CharBuilder();
        cb.appendObject( Base.NLS("Version") );
        // Capacity is grown before writing directly into the buffer, so the single space between
        // the localized word and the version cannot overflow it.
        cb.ensureCapacity( cb.length + 1 );
        cb.buffer[cb.length++] = ' ';
        cb.appendObject( version );
        addButton( sg, cb.toString(), frost, Fonts.infoStyle, lp1 );

        boolean dM_touch = Platform.hasFeature( 3 );
        boolean permanent = Platform.hasFeature( 14 );
           TextureRegion ii;ii=  TextureRegion.tileSet.getTile( Fonts.linkIconId  );

        for (int i = 0; i < names.length; ++i)
        {
            int of = optionFlags[i];
            String val = values[i];
            // An option with a value is dropped unless feature 14 is present or its flag has bit
            // 0x100, e.g. flag 0x105 keeps it and 0x005 skips it.
            if ( val != null && !permanent && (of & 0x100) == 0 )
            {
                continue;
            }
            String tx = names[i];
            boolean blank = TextUtil.isBlank( tx );
            if (blank)
            {
                continue;
            }

            // Any nonzero low byte gives the link style and the indented params.
            boolean urlLink = (of & 0xFF) != 0;
            LayoutParams lp = urlLink ? lp2 : lp1;

            if (val == null)
            {
                // Entries without a value go into parent, not into the scroll group, as focusable
                // buttons.
                addFocusableButton( parent, tx, f3, urlLink ? Fonts.linkStyle : Fonts.optionStyle, lp );
            }
            else
            {
                ScrollGroup row = new ScrollGroup();
                row.layout = new FlexLayout( 8, 1 );
                row.margins = lp;
                // option index in the upper bits, event type 2 in the low byte
                row.eventId = i << 8  | 2;
                parent.addChild( row );
                addButton( row, tx, f3, Fonts.rowStyle, lp3 );
                // Without feature 14 or with an empty value the row keeps only its text, gets no
                // icon and no listener, and so never raises the open event.
                if ( !permanent || val.length() == 0)
                {
                    continue;
                }
                   ImageWidget iw = new ImageWidget();
                   iw.image = ii;
                   iw.frame = Fonts.rowStyle;
                   iw.margins = lp4;
                   row.addChild( iw );
                  // Registering the listener is what routes the row's eventId to onWidgetEvent.
                  row.addListener(  this );

                if ( dM_touch )
                {
                    addFocusable( row );
                }
            }
        }
    }

    @Override
    public void buildButtons( RootWidget rw )
    {
        // No bottom buttons are added; only the scene is pushed.
        pushScene( rw );
    }

    @Override
    public void onWidgetEvent( int v, Object ar )
    {
        // Only the low byte selects the action, so option rows of any index reach case 2.
        switch ( v & 0xFF )
        {
            case 1:
                close();
                break;
            case 2:
                // The upper bits give the option index, e.g. 0x302 >> 8 is 3.
                String s = values[v >> 8];
                playSound();
                Uri uri = Uri.parse( s );
                // The value string is handed to whichever activity handles ACTION_VIEW for that
                // URI.
                Intent intent = new Intent( "android.intent.action.VIEW" );
                intent.setData( uri );
                Platform.activity.startActivity( intent );
                break;
        }
    }

    public final void readOptions( DataReader d )
    {
        // A short count sizes all three arrays, so they always share one length.
        int l = d.readShort();
        names = new String[l];
        values = new String[l];
        optionFlags = new int[l];
        for (int i = 0; i < l; ++i)
        {
            // The two bits are shifted left once, so bit 0 is tested with >> 1 and bit 1 with >>
            // 2.
            int m = d.readBits( 2 ) << 1;
            String nm = d.readString();
            int p4 = d.readByte();
            // Negating the bit yields 0 or all ones, so the mask keeps 0x100 only when the bit is
            // set; e.g. bits 3 give m 6, p3 -1, flag p4 | 0x100, and a value string is read.
            int p3 = -( m >> 1 & 0x1 );
            optionFlags[i] = p4 | (p3 & 0x100);
            // Names are stored localized, while values are stored raw.
            names[i] = Base.NLS( nm );
            if( (m >> 2 & 0x1) != 0 )
            {
                values[i] = d.readString();
            }
        }
    }

    @Override
    public void readDatum( DataReader d )
    {
        instance = this;
        showBackground = true;
        int a = d.readBits( 1 ) << 1;
        // Same negation trick: a set bit becomes all ones and turns on flags bit 0.
        int mask = -( a >> 1 & 0x1 );
        flags |= (mask & 0x1);
        label = d.readString();
        version = d.readString();
        author = d.readString();
        readOptions( d );
    }
}
