package com.velvorix.rdf_psf_lite.util;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Pattern;

public class CoordinateUtils
{
    private static final double EARTH_MEAN_RADIUS = 6371000; // meter

    /**
     * Get the latitude and longitude out of a text containing a coordinate.
     *
     * Everything from "mpp" on is ignored. The remaining text is trimmed and split
     * by the first divider character that yields at least 2 parts. The first part is
     * used as LAT and the last part as LON; all parts are trimmed.
     *
     * The divider character will be tested in this order:
     * 1. /
     * 2. ,
     * 3. ;
     * 4. \
     * 5. <space>
     *
     * example: (inputed string)
     *  | 12.9 / -32.45 |
     *
     * rule 1 found, so the LAT is "12.9" and the LON is "-32.45".
     * Leading negative coordinates are possible!
     *
     * @param strLatDividerLonPlusOptional
     * the given whole coordinate value
     * @return
     * null if no divider found otherwise pos [0] is LAT and pos [1] is LON
     */
    public static double[] getLatLonOutOfInputText( String strLatDividerLonPlusOptional )
    {
        // -99999 marks "not parsed"; a coordinate that really parses to -99999 is reported as
        // null.
        double  dLat = -99999;
        double  dLon = -99999;
        String  strLatLon;
        int     iIndexOptional;
        String  strTestThoseDivider[] = { "/" , "," , ";" , "\\" , " " };
        int     iDividerFound = -1;

        if ( strLatDividerLonPlusOptional != null && strLatDividerLonPlusOptional.trim().length() > 0 )
        {
            strLatLon = strLatDividerLonPlusOptional;
            // Cuts at the first "mpp", e.g. "12.9/-32.45 mpp 5" keeps "12.9/-32.45 ".
            iIndexOptional = strLatDividerLonPlusOptional.indexOf( "mpp" );

            if ( iIndexOptional != -1 )
            {
                strLatLon = strLatDividerLonPlusOptional.substring( 0, iIndexOptional );
            }
            // leading blanks would give an empty first part when splitting at spaces
            strLatLon = strLatLon.trim();

            // find the divider by rule
            for ( int i = 0 ; i < strTestThoseDivider.length ; ++i )
            {
                // Order matters: "1.5, 2.5" splits on ",", while the space rule only applies when
                // no earlier divider matches.
                boolean bDividerFound = checkThisDivider( strLatLon,
                                                          strTestThoseDivider[i] );

                if ( bDividerFound )
                {
                    iDividerFound = i;

                    break;
                }
            }

            if ( iDividerFound != -1 )
            {
                // now split the input up into pieces
                String[] strSplittedLatLon = strLatLon.split( Pattern.quote( strTestThoseDivider[iDividerFound] ) );

                // pick the first part as LAT and the last part as LON
                dLat = Double.parseDouble( strSplittedLatLon[ 0 ].trim( ) );
                // Middle parts are dropped, so "1 2 3" gives lat 1 and lon 3; a non-numeric part
                // throws NumberFormatException.
                dLon = Double.parseDouble( strSplittedLatLon[ strSplittedLatLon.length - 1 ].trim( ) );
            }
        }

        if ( dLat != -99999 && dLon != -99999 )
        {
            double[] dLatLon = new double[2];

            dLatLon[0] = dLat;
            dLatLon[1] = dLon;

            return dLatLon;
        }

        return null;
    }

    /**
     * Check if the given character is the divider character for
     * the whole coordinate, i.e. it creates at least 2 parts of the coordinate using String.split().
     *
     * example:
     *      |<space>test value 1<space>/<space>test value 2<space>|
     *      or
     *      |test value 1/test value 2|
     *
     * @param strToTest
     * full coordinate string
     * @param strDividerToCheck
     * the input divider character
     * @return
     * true if the divider is correct and found, false if it is invalid
     */
    private static boolean checkThisDivider( String strToTest, String strDividerToCheck )
    {

        try
        {
            // Pattern.quote keeps "/" and "\\" literal; split drops trailing empty parts, so
            // "12.9/" yields one part and fails.
            String strAfterSplit[] = strToTest.split( Pattern.quote( strDividerToCheck ) );

            if( strAfterSplit.length >= 2 )
            {
                return true;
            }
        }
        catch ( Exception exc )
        {
            return false;
        }

        return false;
    }

    /**
     * Get the bearing value of 2 LAT,LON coordinates
     * @param dLat1
     * first latitude value
     * @param dLon1
     * first longitude value
     * @param dLat2
     * second latitude value
     * @param dLon2
     * second longitude value
     * @return
     * the bearing value in degrees
     */
    public static double getBearing ( double dLat1, double dLon1, double dLat2,
                                      double dLon2 )
    {
            double lat1 = Math.toRadians( dLat1 );
            double lng1 = Math.toRadians( dLon1 );
            double lat2 = Math.toRadians( dLat2 );
            double lng2 = Math.toRadians( dLon2 );

            // Initial great-circle bearing from point 1 toward point 2, in -180..180 degrees, with
            // 0 meaning north.
            double bearing = Math.atan2( Math.sin( lng2 - lng1 ) * Math.cos( lat2 ),
                    Math.cos( lat1 ) * Math.sin( lat2 ) - Math.sin( lat1 ) * Math.cos( lat2 )
                            * Math.cos( lng2 - lng1 ) );

            bearing = Math.toDegrees( bearing );

            return bearing;
    }

    /**
     * Destination point on a sphere of EARTH_MEAN_RADIUS; returns {lat, lon} in degrees, and lon
     * is not wrapped into -180..180.
     */
    public static double[] getXYByBearingAndDistance( double dLat1,
                                                      double dLon1,
                                                      double dBearing,
                                                      double dDistance )
    {
        dLat1 = Math.toRadians( dLat1 );
        dLon1 = Math.toRadians( dLon1 );

        dBearing = Math.toRadians( dBearing );
        // Angular distance in radians, e.g. 6371 m becomes 0.001.
        dDistance = dDistance / EARTH_MEAN_RADIUS;

        double[] dCalcPoint = new double[2];
        dCalcPoint[0] = Math.asin( Math.sin( dLat1 ) * Math.cos( dDistance )
                                   + Math.cos( dLat1 ) * Math.sin( dDistance )
                                     * Math.cos( dBearing ) );
        dCalcPoint[1] = dLon1
                        + Math.atan2( Math.sin( dBearing ) * Math.sin( dDistance )
                                      * Math.cos( dLat1 ), Math.cos( dDistance )
                                                           - Math.sin( dLat1 ) * Math.sin( dCalcPoint[0] ) );

        dCalcPoint[0] = Math.toDegrees( dCalcPoint[0] );
        dCalcPoint[1] = Math.toDegrees( dCalcPoint[1] );

        return dCalcPoint;

    }

    public static double[] percentFromRefToXY( MapDisplayObject mdoLineToProceed,
                                               int iPercentFromReference )
    {
        double[] result = new double[2];
        double dTotalLinkLength = 0;
        // Fraction of the total line length, e.g. 25 becomes 0.25.
        double offset = (double) iPercentFromReference / 100;
        int j = 0;

        if ( iPercentFromReference == 0 )
        {
            result[0] = mdoLineToProceed.latLonZ[0];
            result[1] = mdoLineToProceed.latLonZ[1];

            return result;
        }

        if ( iPercentFromReference == 100 )
        {
            result[0] = mdoLineToProceed.latLonZ[mdoLineToProceed.latLonZ.length - 3];
            result[1] = mdoLineToProceed.latLonZ[mdoLineToProceed.latLonZ.length - 2];

            return result;
        }

        // latLonZ holds lat, lon, z triples; n points give n-1 cumulative segment lengths.
        double[] cumLinkLengths = new double[ ( mdoLineToProceed.latLonZ.length / 3 ) - 1 ];

        for ( int i = 0; i + 3 < mdoLineToProceed.latLonZ.length; i = i + 3 )
        {
            double linkLength = DistanceUtils.getGeographicDistanceInMeterWGS( mdoLineToProceed.latLonZ[i],
                                                                               mdoLineToProceed.latLonZ[i + 1],
                                                                               mdoLineToProceed.latLonZ[i + 3],
                                                                               mdoLineToProceed.latLonZ[i + 4] );

            dTotalLinkLength += linkLength;

            cumLinkLengths[j] = dTotalLinkLength;

            j++;
        }

        int i2;

        for ( i2 = 0; i2 < cumLinkLengths.length; i2++ )
        {
            // The first segment whose cumulative share passes the offset contains the target
            // point.
            if ( cumLinkLengths[i2] / dTotalLinkLength > offset )
            {
                // Bearing points backwards, from the segment's end toward its start, so the
                // interpolation walks back from the end point.
                double bg = getBearing( mdoLineToProceed.latLonZ[( i2 + 1 ) * 3],
                                        mdoLineToProceed.latLonZ[( i2 + 1 ) * 3 + 1],
                                        mdoLineToProceed.latLonZ[( i2 * 3 )],
                                        mdoLineToProceed.latLonZ[( i2 * 3 ) + 1] );

                // Distance back from the segment end, e.g. total 1000 m, cumulative 600 m, offset
                // 0.5 gives 100 m.
                double dist = ( ( cumLinkLengths[i2] / dTotalLinkLength ) - offset )
                              * dTotalLinkLength;

                double[] interpolated = getXYByBearingAndDistance( mdoLineToProceed.latLonZ[( i2 + 1 ) * 3],
                                                                   mdoLineToProceed.latLonZ[( i2 + 1 ) * 3 + 1],
                                                                   bg,
                                                                   dist );

                result[0] = interpolated[0];
                result[1] = interpolated[1];

                break;
            }
            else if ( cumLinkLengths[i2] / dTotalLinkLength == offset )
            {
                result[0] = mdoLineToProceed.latLonZ[( i2 + 1 ) * 3];
                result[1] = mdoLineToProceed.latLonZ[( i2 + 1 ) * 3 + 1];

                break;
            }
        }

        // Returns {0, 0} if no segment matched, for example when every point coincides and the
        // shares are NaN.
        return result;
    }

    /**
     * Return's latlonZ of shapepoints for road lines where line direction is from first to last shape point.
     *
     * @param shiftToRight true if shift to left or right (depends on line direction)
     * @param offsetMeter offset shift in meter
     * @return shifted latlonZ
     */
    public static double[] shiftPolyLine( double[] latLonZ, boolean shiftToRight, double offsetMeter )
    {
        // The longitude scale comes from the first point's latitude only.
        return CoordinateUtils.shiftPolyLine( latLonZ, shiftToRight, offsetMeter, Math.abs( Math.cos(Math.PI * latLonZ[ 0 ] / 180.0) ) );
    }

    public static double[] shiftPolyLine( double[] latLonZ, boolean shiftToRight, double offsetMeter, final double centerGridSizeXReduction )
    {
        double[] shiftedLatLonZ = new double[ latLonZ.length ];

        for ( int i = 0; i < latLonZ.length / 3; ++ i )
        {
            // the last point uses the direction of the last segment
            final int iSC = i < latLonZ.length / 3 - 1 ? i : i - 1;

            final double y1 = latLonZ[ 3 * iSC ],     x1 = latLonZ[ 3 * iSC + 1 ];
            final double y2 = latLonZ[ 3 * iSC + 3 ], x2 = latLonZ[ 3 * iSC + 4 ];

            // The longitude delta is scaled so that both axes are in comparable ground units
            // before the perpendicular is taken.
            double dX = ( x2 - x1 ) * centerGridSizeXReduction * ( shiftToRight  ? 1 : -1 );
            double dY = ( y2 - y1 ) * ( shiftToRight ? 1 : -1 );
            double dLength = Math.sqrt( dX * dX + dY * dY );

            if ( dLength == 0.0 )
            {
                // Avoids dividing by zero for repeated points; the resulting shift is zero.
                dLength = 1.0;
            }

            // Moves along the perpendicular (-dX, dY); 111323.87 metres per degree turns
            // offsetMeter into degrees.
            shiftedLatLonZ[ 3 * i ]     = latLonZ[ 3 * i ]     - dX * offsetMeter / ( 111323.8715696961 * dLength );
            shiftedLatLonZ[ 3 * i + 1 ] = latLonZ[ 3 * i + 1 ] + dY * offsetMeter / ( 111323.8715696961 * dLength * centerGridSizeXReduction );
            shiftedLatLonZ[ 3 * i + 2 ] = latLonZ[ 3 * i + 2 ];
        }

        return shiftedLatLonZ;
    }

    public static double calculateLinkLength( int LinkID, Map Map )
        throws SQLException
    {
        double dLinkLength      = 0.0;

        double dLatEarlier,dLonEarlier;
        dLatEarlier = dLonEarlier = 0.0;

        // Non-RDF rows are the two end junctions in no defined order, so the length is only their
        // straight distance.
        String query = Map.getDbIsRdf() ? "select lat, lon from rdf_link_geometry where link_id=? order by seq_num" :
                "SELECT j.y AS lat, j.x AS lon FROM LDM_LINK l, LDM_JUNCTION j WHERE l.LINK_ID = ? AND (l.from_node_id = j.node_id OR l.to_node_id = j.node_id)";
        try ( PreparedStatement readStmt = Map.prepareForAnyDB(query)    )
        {
            readStmt.setInt( 1 , LinkID );

            try(ResultSet rs = readStmt.executeQuery())
            {
                // Integer.MAX_VALUE is a sentinel for "no previous point", so the first row adds
                // no length.
                double dLat = Integer.MAX_VALUE,
                       dLon = 0;

                while( rs.next() )
                {
                    dLatEarlier = dLat;
                    dLonEarlier = dLon;

                    // coordinates are stored in 1/100000 degree
                    dLat = rs.getInt( 1 ) ;
                    dLon = rs.getInt( 2 ) ;

                    if ( dLatEarlier != Integer.MAX_VALUE )
                    {
                        dLinkLength += DistanceUtils.getGeographicDistanceInMeterWGS(
                                        dLatEarlier / 100000.0, dLonEarlier / 100000.0, dLat / 100000.0, dLon / 100000.0 );
                    }
                }
            }
        }

        return dLinkLength;
    }

    /**
     * Calculates the the WGS84 area size of a passed polygon in sq meters.
     *
     * @param dCords coordinates of the polygon to calculate the size from
     * @return area size of the polygon
     */
    public static double calculatePolygonAreaSize( double[] dCords )
    {
        double  polygonSize     = 0.0;
        double  dA1             = 0.0;
        double  dA2             = 0.0;
        double  dAverageLatitude= 0.0; // average latitude from polygon
        double  dRatio          = 100000.0;
        int     iAverageCount   = 0;

        // Needs at least three points (nine values); otherwise iAverageCount stays 0 and the
        // result is NaN.
        if ( dCords.length > 6 )
        {
            double x1,x2,y1,y2;

            // Shoelace terms over consecutive vertices; the ring is expected to repeat its first
            // point at the end.
            for( int i=0 ; i < dCords.length-3 ; i+=3 )
            {
                y1 = dCords[i+1];
                x1 = dCords[i+3];

                y2 = dCords[i];
                x2 = dCords[i+4];

                dA1 += y1 * dRatio * x1 * dRatio;
                dAverageLatitude += x1 * dRatio;
                iAverageCount++;

                dA2 += y2 * dRatio * x2 * dRatio;
                dAverageLatitude += y2 * dRatio;
                iAverageCount++;
            }
        }

        // average latitude
        dAverageLatitude = dAverageLatitude / iAverageCount;

        // shoelace formula: half of the cross product sum is the polygon area
        polygonSize = ( dA1 - dA2 ) / 2;

        // convert the area to sq meters
        double radiusAtEquator = 6378389;

        // get the radius of the latitude circle at the average latitude
        double radiusAtAvgLatitude = Math.cos( dAverageLatitude
                                               / (180.0/Math.PI)
                                               / dRatio )
                                     * radiusAtEquator;

        // Scales the area by degree length at the average latitude; the result is always
        // non-negative whatever the winding.
        polygonSize *= ( 2 * Math.PI * radiusAtAvgLatitude / 360 / dRatio ) * 1.113238715696961;

        return Math.abs(polygonSize);
    }
}
