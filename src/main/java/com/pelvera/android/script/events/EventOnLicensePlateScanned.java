/*
 * Script-visible result of a license plate scan, independent of EventParamObject. Only objItem and
 * target are fixed by the constructor; the plate, confidences, coordinate arrays and country code
 * are public fields for the caller to fill in afterwards. toString builds a readable summary that
 * leaves out empty text fields and null arrays.
 */
package com.pelvera.android.script.events;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneObject;

import org.mozilla.javascript.NativeArray;

@ScriptAllowed
public class EventOnLicensePlateScanned {
    @ScriptAllowed
    public final IXoneObject objItem;
    @ScriptAllowed
    public final String target;
    @ScriptAllowed
    public String plate;
    @ScriptAllowed
    public int meanConfidence;
    @ScriptAllowed
    public NativeArray perCharacterConfidence;
    @ScriptAllowed
    public NativeArray boundingBoxCoordinates;
    @ScriptAllowed
    public String countryCode;
    @ScriptAllowed
    public int estimatedCountryCodeConfidence;

    public EventOnLicensePlateScanned( @Nullable final IXoneObject objItem,
                                       @NonNull final String target ) {
        this.objItem = objItem;
        this.target = target;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder( "onLicensePlateScanned event." );

        if ( !TextUtils.isEmpty( target ) )
            builder.append( "\nTarget: " ).append( target );

        if ( objItem != null )
            builder.append( "\nData object: " ).append( objItem.toString() );

        if ( !TextUtils.isEmpty(  plate ) )
            builder.append( "\nLicense plate: " ).append( plate );

        // Always written, even when no scan value was assigned and it is still 0.
        builder.append( "\nMean confidence: " ).append( meanConfidence );

        if ( perCharacterConfidence != null ) {
            builder.append( "\nPer character confidence: [" );

            final int length = perCharacterConfidence.size();

            // Null entries are skipped along with their own separator, so [0.9, null, 0.8] prints
            // as "[0.9,0.8]".
            for ( int i = 0; i < length; i++ ) {
                final Object score = perCharacterConfidence.get( i );
                if ( score != null ) {
                    builder.append( score );

                    if ( i != length - 1 )
                        builder.append( ',' );
                }
            }

            builder.append( ']' );
        }

        if ( boundingBoxCoordinates != null ) {
            builder.append( "\nBounding box coordinates: [" );

            final int length = boundingBoxCoordinates.size();

            // Same rule as the confidence list: null coordinates are left out.
            for ( int i = 0; i < length; i++ ) {
                final Object coordinate = boundingBoxCoordinates.get( i );
                if ( coordinate != null ) {
                    builder.append( coordinate );

                    if ( i != length - 1 )
                        builder.append( ',' );
                }
            }

            builder.append( ']' );
        }

        if ( !TextUtils.isEmpty( countryCode ) )
            builder.append( "\nCountry code: " ).append( countryCode );

        // Always written, like the mean confidence.
        builder.append( "\nEstimated country code confidence: " )
                .append( estimatedCountryCodeConfidence );

        return builder.toString();
    }
}
