package com.rentarex.siberia;

import com.rentarex.siberia.Callbacks.ResponseHandler;

/** TV API. Includes sports stats and TV/movie data.
 *
 */
public final class TV
{
    static {
        // Loads the same native library as Shopping. A second load of an already loaded library by
        // the same class loader has no further effect, so the order in which the two classes are
        // first used does not matter.
        System.loadLibrary("siberia");
    }

    /** This method retrieves sports stats.
     *
     * <dl>
     * <dt><b>Parameters:</b></dt>
     * <dd><code>responseHandler</code> - async operation callback handler</dd>
     * <dt><b>JSON Fields returned:</b></dt>
     * <dd><b>AllStats [array] <i>optional</i></b></dd>
     * <dd><b>AllStats:StatsName [string]</b> Team stats name.</dd>
     * <dd><b>StatsName:Description [string]</b> Stats description (can be empty).</dd>
     * <dd><b>StatsName:Stats [array]</b></dd>
     * <dd><b>StatsName:Stats:Criteria [int]</b> Criteria id.</dd>
     * <dd><b>StatsName:Stats:Header [string]</b> Criteria name.</dd>
     * <dd><b>StatsName:Stats:Values [array]</b></dd>
     * <dd><b>StatsName:Stats:Values:TeamId [int]</b> Team id.</dd>
     * <dd><b>StatsName:Stats:Values:Name [string]</b> Team name.</dd>
     * <dd><b>StatsName:Stats:Values:Value [int/float]</b> Team criteria value.</dd>
     * </dl>
     *
     * @param gameId Game id.
     * @param responseHandler Response handler to receive header information in JSON.
     *
     * @see ResponseHandler
     */
    public static native void getProgramData(String gameId, ResponseHandler responseHandler);

    /** This method retrieves TV/movie data.
     *
     * <dl>
     * <dt><b>Parameters:</b></dt>
     * <dd><code>programId</code> - TV programming id (series, programs)</dd>
     * <dd><code>programType</code> - type of program (e.g. series)</dd>
     * <dd><code>responseHandler</code> - async operation callback handler</dd>
     * <dt><b>JSON Fields returned:</b></dt>
     * <dd><b>Name [string]</b> TV programming id (series, programs).</dd>
     * <dd><b>Type [string]</b> Type of program (e.g. series).</dd>
     * <dd><b>Seasons [string]</b> TV programming name (series and programs).</dd>
     * <dd><b>Genres [string]</b> TV programming name (series and programs).</dd>
     * <dd><b>Popularity [int]</b> TV programming popularity rate (series, programs).</dd>
     * <dd><b>PopularityRate [int]</b> TV programming popularity rate (series, programs).</dd>
     * <dd><b>Number of reviews [int]</b> TV programming popularity rate (series, programs).</dd>
     * <dd><b>ImageURL [[ssl_]url]</b> TV programming popularity rate (series, programs).</dd>
     * <dd><b>ImageURL [[ssl_]url]</b> TV programming popularity rate (series, programs).</dd>
     * <dd><b>ImageWidth [int]</b> TV programming popularity rate (series, programs).</dd>
     * <dd><b>ImageHeight [int]</b> TV programming popularity rate (series, programs).</dd>
     * <dd><b>Rating [string]</b> TV programming popularity rate (series, programs).</dd>
     * <dd><b>Categories [string]</b> TV programming popularity rate (series, programs).</dd>
     * <dd><b>TVTimes [smalldatetime]</b> TV programming popularity rate (series, programs).</dd>
     * <dd><b>IMDBID [string]</b> TV programming popularity rate (series, programs).</dd>
     * <dd><b>Recodset [string]</b> TV programming popularity rate (series, programs).</dd>
     * </dl>
     *
     * @param programId TV programming id.
     * @param programType Type of program.
     * @param countryId Country id.
     * @param responseHandler Response handler to receive header information in JSON.
     *
     * @see ResponseHandler
     */
    public static native void getRecognizedObjectData(String programId, String programType, String countryId, ResponseHandler responseHandler);

    /** This method retrieves related pictures and related text information.
     *
     * <dl>
     * <dt><b>Parameters:</b></dt>
     * <dd><code>programId</code> - TV programming id (series, programs)</dd>
     * <dd><code>responseHandler</code> - async operation callback handler</dd>
     * <dt><b>JSON Fields returned:</b></dt>
     * <dd><b>EntityID [int/bigint]</b> EntityID.</dd>
     * <dd><b>EntityType [string]</b> EntityType (e.g. Drama,TV).</dd>
     * <dd><b>Categories [string]</b> Categories.</dd>
     * </dl>
     *
     * @param programId TV programming id.
     * @param responseHandler Response handler to receive header information in JSON.
     *
     * @see ResponseHandler
     */
    public static native void getRelatedData(String programId, ResponseHandler responseHandler);

    /** Gets the validation state.
     *  Checks whether the service is supported for the current region and whether it is ready for use.
     *
     * @return The boolean validation state.
     */
    public static native boolean isValid();
}
