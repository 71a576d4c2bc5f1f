/*
 * Keeps a growable list of booleans: the array is allocated on the first add with initial slots
 * and grows by increment slots when full, so count, not the array length, marks the valid entries.
 * Both constructors replace the field defaults; the no-argument one uses 40 and 20.
 */
package com.velvorix.rdf_psf_lite.util;

public class BooleanArray
{
    public BooleanArray()
    {
        initial = 40;
        increment = 20;
    }

    public BooleanArray( int initial, int increment )
    {
        this.initial = initial;
        this.increment = increment;
    }

    /**
     * Before the first add this returns false; after it, index is bounded only by the array
     * length, not by count, so slots past size() read leftover values.
     */
    public boolean get( int index )
    {
        return( values == null ? false : values[ index ] );
    }

    public int getInitial()
    {
        return initial;
    }

    public int getIncrement()
    {
        return increment;
    }

    public void set( int index, boolean value )
    {
        if ( values != null && index >= 0 && index < count )
        {
            values[ index ] = value;
        }
    }

    public void add( boolean value )
    {
        if ( values == null )
        {
            values = new boolean[ initial ];
        }

        if ( count >= values.length )
        {
            boolean[] newids = new boolean[ values.length + increment ];

            System.arraycopy( values, 0, newids, 0, values.length );

            values = newids;
        }

        values[ count ++ ] = value;
    }

    /**
     * pos may equal count to append. Elements shift back to front so none is overwritten: for
     * [a,b,c] and pos 1, c moves to 3, b to 2, then value lands at 1.
     */
    public void add( int pos, boolean value )
        throws Exception
    {
        if ( pos < 0 || pos > count )
        {
            throw( new Exception( "Index out of bounds" ) );
        }

        if ( values == null )
        {
            values = new boolean[ initial ];
        }

        if ( count >= values.length )
        {
            boolean[] newids = new boolean[ values.length + increment ];

            System.arraycopy( values, 0, newids, 0, values.length );

            values = newids;
        }

        for ( int i = count - 1; i >= pos; i -- )
        {
            values[ i + 1 ] = values[ i ];
        }

        values[ pos ] = value;

        count ++;
    }

    /**
     * The array and its contents stay; only count goes back to zero.
     */
    public void clean()
    {
        count = 0;
    }

    public int size()
    {
        return( count );
    }

    /**
     * Trims the backing array to count slots and returns that same array, so the caller shares
     * storage and the next add reallocates.
     */
    public boolean[] getArray()
    {
        boolean[] newids = new boolean[ count ];

        if ( values != null )
        {
            System.arraycopy( values, 0, newids, 0, count );
        }

        values = newids;

        return( values );
    }

    private transient boolean[] values = null;
    private transient int       count = 0;
    private transient int       initial = 1;
    private transient int       increment = 10;
}
