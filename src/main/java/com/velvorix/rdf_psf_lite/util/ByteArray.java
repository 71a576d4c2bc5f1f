/*
 * Keeps a growable list of bytes: itsIds is allocated on the first add with itsInitial slots and
 * enlarged by itsIncrement slots when itsCount reaches its length. contains, indexOf, min and max
 * scan only the first itsCount entries, while get and set take the index directly.
 */
package com.velvorix.rdf_psf_lite.util;

public class ByteArray
{
    public ByteArray()
    {
        itsInitial = 40;
        itsIncrement = 20;
    }

    public ByteArray( int initial, int increment )
    {
        itsInitial = initial;
        itsIncrement = increment;
    }

    /**
     * Returns -1 before the first add, the same value a stored -1 gives; afterwards index is
     * bounded by the array length, not by itsCount.
     */
    public byte get( int index )
    {
        return( itsIds == null ? ( byte ) -1 : itsIds[ index ] );
    }

    /**
     * Out-of-range indices, and any call before the first add, are ignored without error.
     */
    public void set( int index, byte value )
    {
        if ( itsIds != null && index >= 0 && index < itsCount )
        {
            itsIds[ index ] = value;
        }
    }

    public boolean contains( byte id )
    {
        for ( int i = 0; i < itsCount; ++ i )
        {
            if ( itsIds[ i ] == id )
            {
                return( true );
            }
        }

        return( false );
    }

    /**
     * Returns the position of the first match, or -1 when the byte is absent.
     */
    public int indexOf( byte id )
    {
        for ( int i = 0; i < itsCount; ++ i )
        {
            if ( itsIds[ i ] == id )
            {
                return( i );
            }
        }

        return( -1 );
    }

    public void add( byte id )
    {
        if ( itsIds == null )
        {
            itsIds = new byte[ itsInitial ];
        }

        if ( itsCount >= itsIds.length )
        {
            byte[] newids = new byte[ itsIds.length + itsIncrement ];

            System.arraycopy( itsIds, 0, newids, 0, itsIds.length );

            itsIds = newids;
        }

        itsIds[ itsCount ++ ] = id;
    }

    /**
     * The array grows before the shift so that slot itsCount exists for the moved last element.
     */
    public void add( int pos, byte id )
        throws Exception
    {
        if ( pos < 0 || pos > itsCount )
        {
            throw( new Exception( "Index out of bounds" ) );
        }

        if ( itsIds == null )
        {
            itsIds = new byte[ itsInitial ];
        }

        if ( itsCount >= itsIds.length )
        {
            byte[] newids = new byte[ itsIds.length + itsIncrement ];

            System.arraycopy( itsIds, 0, newids, 0, itsIds.length );

            itsIds = newids;
        }

        for ( int i = itsCount - 1; i >= pos; i -- )
        {
            itsIds[ i + 1 ] = itsIds[ i ];
        }

        itsIds[ pos ] = id;

        itsCount ++;
    }

    public void clean()
    {
        itsCount = 0;
    }

    public int size()
    {
        return( itsCount );
    }

    /**
     * On an empty list the loop never runs and 127 is returned.
     */
    public byte min()
    {
        byte result = Byte.MAX_VALUE;

        for ( int i = 0; i < itsCount; ++ i )
        {
            if ( result > itsIds[ i ] )
            {
                result = itsIds[ i ];
            }
        }

        return( result );
    }

    /**
     * On an empty list this returns -128.
     */
    public byte max()
    {
        byte result = Byte.MIN_VALUE;

        for ( int i = 0; i < itsCount; ++ i )
        {
            if ( result < itsIds[ i ] )
            {
                result = itsIds[ i ];
            }
        }

        return( result );
    }

    /**
     * Replaces itsIds with a copy trimmed to itsCount and returns that copy, so later set calls
     * also change the caller's array.
     */
    public byte[] getArray()
    {
        byte[] newids = new byte[ itsCount ];

        if ( itsIds != null )
        {
            System.arraycopy( itsIds, 0, newids, 0, itsCount );
        }

        itsIds = newids;

        return( itsIds );
    }

    private transient byte[] itsIds = null;
    private transient int    itsCount = 0;
    private transient int    itsInitial = 1;
    private transient int    itsIncrement = 10;
}
