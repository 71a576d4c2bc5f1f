/*
 * Fills the router's attribute layers one at a time: each layer's table is recreated, filled from
 * a join of its base link geometry table with the RDF tables so that every piece of a link gets a
 * row under the piece's tiled key, then committed and analyzed. The kind of loader decides the
 * columns and whether a tiled key is unique: route attribute and road admin tables keep one row
 * per key, turn restriction tables may hold several. Condition ids per link are read once before
 * the loop, and strand link lists are cached per condition across all layers. Every layer to
 * compile must be a LayerTileLoaderAttribute.
 */
package com.velvorix.rdf_psf_lite.compiler;

import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderAttribute;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderRoadAdmin;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderRouteAttr;
import com.velvorix.rdf_psf_lite.map_object.MapObjectRouteBasicAttr;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Compiles the Router's attribute layers (route attributes, road admin places, turn restrictions)
 * from the RDF tables rdf_nav_link, rdf_access, rdf_link, rdf_admin_hierarchy, rdf_condition and
 * rdf_nav_strand. The rows are keyed by the tiled keys of the link pieces in the compiled base
 * link geometry layers, so those must be compiled first. compilePrepare takes no source table.
 */
public class CompileRouteLayers extends LayersCompiler {
    /** Condition types that the Router looks up in the turn restriction layers */
    private static final List<Integer> TURN_RESTRICTION_TYPES = Arrays.asList(3, 4, 7, 8, 12, 23, 26, 30);

    /**
     * Returns null; compile reads the RDF tables itself.
     */
    @Override
    public MapObjectQueryInterface compilePrepare(String[] fileNames, String tableName) throws Exception {
        return null;
    }

    @Override
    public void compile(boolean ldmFlag, MapObjectQueryInterface query) throws Exception {
        // Conditions belong to the last link of their strand, the link that the Router enters.
        HashMap<Integer, String> conditionIdsOfLink = new HashMap<Integer, String>();
        // Maps a link id to its condition ids joined by commas in ascending condition id order,
        // e.g. conditions 5 and 9 whose strands end on link 12 give 12 to "5,9"; links without a
        // condition get no entry, so their route attribute row stores null.
        try (PreparedStatement s = map.prepareForAnyDB("select s.link_id, c.condition_id from rdf_condition c, rdf_nav_strand s "
                + "where c.nav_strand_id = s.nav_strand_id and s.seq_num = "
                + "(select max(s2.seq_num) from rdf_nav_strand s2 where s2.nav_strand_id = s.nav_strand_id) order by c.condition_id");
                ResultSet r = s.executeQuery()) {
            // merge appends each further id after a comma.
            while (r.next())
                conditionIdsOfLink.merge(r.getInt(1), String.valueOf(r.getInt(2)), (a, b) -> a + "," + b);
        }
        // Cache of strandLinkIds results by condition id, filled on first use and kept over all
        // turn restriction layers, so each strand is read once however many pieces and layers
        // refer to it.
        HashMap<Integer, String> linkIdsOfCondition = new HashMap<Integer, String>();
        // Prepared once and re-run with a new condition id for each strand; its rows come in
        // seq_num order, which strandLinkIds depends on.
        PreparedStatement strand = map.prepareForAnyDB("select s.link_id, s.node_id, k.ref_node_id from rdf_condition c, "
            + "rdf_nav_strand s, rdf_link k where c.condition_id = ? and s.nav_strand_id = c.nav_strand_id "
            + "and k.link_id = s.link_id order by s.seq_num");

        // With auto-commit off, each layer's batch is committed by map.commit, and a failing drop
        // in createTable runs under a savepoint in Map.tryUpdate, so the open transaction stays
        // usable.
        map.getDatabaseConnection().setAutoCommit(false);
        try {
            for (LayerTileLoader l : layersToCompile) {
                // This cast throws ClassCastException for a layer that is not a
                // LayerTileLoaderAttribute; the base table supplies the tiled keys and link ids.
                String base = ((LayerTileLoaderAttribute) l).baseLinkGeomLayer.tableName;
                // Counts the rows inserted for this layer; zero marks it empty below.
                int n = 0;
                if (l instanceof LayerTileLoaderRouteAttr) {
                    createTable(l, "functional_class number(1), speed_category number(1), travel_direction varchar2(1), "
                        + "condition_ids varchar2(4000), access_mask number(10), intersection_category number(1)", true);
                    // The inner select turns each navigable link's access row into access_mask
                    // with MapObjectRouteBasicAttr's SQL expression; the outer join repeats those
                    // values for every piece of the link in the base table.
                    try (PreparedStatement s = map.prepareForAnyDB("select g.tiled_key, g.link_id, n.functional_class, n.speed_category, "
                            + "n.travel_direction, n.access_mask, n.intersection_category from " + base + " g, "
                            + "(select n.link_id, n.functional_class, n.speed_category, n.travel_direction, n.intersection_category, "
                            + MapObjectRouteBasicAttr.VT_SQL_SELECT_2 + " as access_mask from rdf_nav_link n, rdf_access a "
                            + "where n.access_id = a.access_id) n where g.link_id = n.link_id order by g.tiled_key");
                            PreparedStatement ins = map.prepareForAnyDB("insert into " + l.tableName + " values (?,?,?,?,?,?,?)");
                            ResultSet r = s.executeQuery()) {
                        for (; r.next(); n++) {
                            ins.setLong(1, r.getLong(1));
                            // Select columns 3 to 5 go to slots 2 to 4 and columns 6 and 7 to
                            // slots 6 and 7; column 2, the link id, is not stored but picks the
                            // condition ids for slot 5.
                            ins.setInt(2, r.getInt(3));
                            ins.setInt(3, r.getInt(4));
                            ins.setString(4, r.getString(5));
                            ins.setString(5, conditionIdsOfLink.get(r.getInt(2)));
                            ins.setInt(6, r.getInt(6));
                            ins.setInt(7, r.getInt(7));
                            ins.addBatch();
                        }
                        // The whole layer goes to the database in one batch after the last row is
                        // read.
                        ins.executeBatch();
                    }
                } else if (l instanceof LayerTileLoaderRoadAdmin) {
                    createTable(l, "admin_place_ids varchar2(200)", true);
                    // Admin places of orders 0, 1, 2, 8 and 9 on the left and on the right of the link
                    try (PreparedStatement s = map.prepareForAnyDB("select g.tiled_key, hl.country_id, hl.order1_id, hl.order2_id, "
                            + "hl.order8_id, hl.builtup_id, hr.country_id, hr.order1_id, hr.order2_id, hr.order8_id, hr.builtup_id "
                            + "from " + base + " g, rdf_link k, rdf_admin_hierarchy hl, "
                            + "rdf_admin_hierarchy hr where g.link_id = k.link_id and hl.admin_place_id = k.left_admin_place_id "
                            + "and hr.admin_place_id = k.right_admin_place_id order by g.tiled_key");
                            PreparedStatement ins = map.prepareForAnyDB("insert into " + l.tableName + " values (?,?)");
                            ResultSet r = s.executeQuery()) {
                        for (; r.next(); n++) {
                            // The loader adds the left order 8 place to every other id.
                            long order8 = r.getLong(5);
                            // Each of the five entries is "left/right", left from columns 2 to 6
                            // and right from columns 7 to 11, where the fourth left entry is the
                            // absolute left order 8 id.
                            String ids = "";
                            // Example: left country 100, order1 150, order2 0, order8 2000,
                            // builtup 2050 and right country 100, order8 2000, other right ids 0
                            // give "-1900/-1900,-1850/,/,2000/0,50/".
                            for (int o = 0; o < 5; o++)
                                ids += (o == 0 ? "" : ",") + (o == 3 ? String.valueOf(order8) : relativeId(r.getLong(2 + o), order8))
                                    + "/" + relativeId(r.getLong(7 + o), order8);
                            ins.setLong(1, r.getLong(1));
                            ins.setString(2, ids);
                            ins.addBatch();
                        }
                        ins.executeBatch();
                    }
                } else {
                    // Not dense: a piece can carry several conditions, so tiled_key gets a plain
                    // index instead of a primary key.
                    createTable(l, "condition_id number(10), condition_type number(3), link_ids varchar2(4000), "
                        + "vehicles_mask number(10), rdm_type number(3), time_override number(3)", false);
                    // One row for each piece of the last link of the condition's strand
                    try (PreparedStatement s = map.prepareForAnyDB("select g.tiled_key, c.condition_id, c.condition_type, c.vehicles_mask from "
                            + base + " g, (select s.link_id, c.condition_id, c.condition_type, " + MapObjectRouteBasicAttr.VT_SQL_SELECT
                            + " as vehicles_mask from rdf_condition c, rdf_nav_strand s, rdf_access a where c.nav_strand_id = s.nav_strand_id "
                            + "and c.access_id = a.access_id and s.seq_num = (select max(s2.seq_num) from rdf_nav_strand s2 "
                            + "where s2.nav_strand_id = s.nav_strand_id)) c where g.link_id = c.link_id order by g.tiled_key");
                            PreparedStatement ins = map.prepareForAnyDB("insert into " + l.tableName
                                + " (tiled_key, condition_id, condition_type, link_ids, vehicles_mask) values (?,?,?,?,?)");
                            ResultSet r = s.executeQuery()) {
                        // Rows of other condition types are read but skipped, and n counts only
                        // the stored rows.
                        while (r.next())
                            if (TURN_RESTRICTION_TYPES.contains(r.getInt(3))) {
                                if (!linkIdsOfCondition.containsKey(r.getInt(2)))
                                    linkIdsOfCondition.put(r.getInt(2), strandLinkIds(strand, r.getInt(2)));
                                // rdm_type and time_override are not in the insert's column list
                                // and stay null.
                                ins.setLong(1, r.getLong(1));
                                ins.setInt(2, r.getInt(2));
                                ins.setInt(3, r.getInt(3));
                                ins.setString(4, linkIdsOfCondition.get(r.getInt(2)));
                                ins.setInt(5, r.getInt(4));
                                ins.addBatch();
                                n++;
                            }
                        ins.executeBatch();
                    }
                }
                // Commit comes before analyze and the flags, so a failure leaves earlier layers
                // committed and this one not marked compiled.
                map.commit();
                map.analyzeTable(l.tableName);
                l.compiled = true;
                l.empty = n == 0;
                if (l.empty)
                    log.error("Warning: Layer " + l.tableName + " is empty after compilation");
            }
            strand.close();
        } finally {
            // Runs on failure too, so the shared connection is handed back in auto-commit mode.
            map.getDatabaseConnection().setAutoCommit(true);
        }
    }

    /**
     * The drop's error, e.g. for a table that does not exist yet, is ignored; number and varchar2
     * in the columns are rewritten by Map.sqlUpdate for the database in use.
     */
    private void createTable(LayerTileLoader l, String columns, boolean dense) throws Exception {
        map.sqlUpdateIgnoreErrors("drop table " + l.tableName);
        map.sqlUpdate("create table " + l.tableName + " (tiled_key number(" + CreateAndFillLayer.TILED_KEY_SIZE + ")"
            + (dense ? " primary key, " : ", ") + columns + ")");
        if (!dense)
            map.sqlUpdate("create index " + l.tableName + "_KEY on " + l.tableName + " (tiled_key)");
    }

    /**
     * Id 0 means no admin place and becomes an empty string; other ids become their difference to
     * the left order 8 id, e.g. 2050 with 2000 gives "50".
     */
    private static String relativeId(long id, long order8) {
        return id == 0 ? "" : String.valueOf(id - order8);
    }

    /**
     * The strand's links in driving order as the loader reads them: "12" driven from the reference
     * node, "-12" toward it, "B12" either way. The strand's node is where its first link is left
     * and where each later link is entered.
     */
    private static String strandLinkIds(PreparedStatement strand, int conditionId) throws Exception {
        String ids = "";
        strand.setInt(1, conditionId);
        // The shared statement is reset with this condition's id on each call.
        try (ResultSet r = strand.executeQuery()) {
            for (int i = 0; r.next(); i++) {
                long node = r.getLong(2);
                boolean enteredOrLeftAtRefNode = node == r.getLong(3);
                // node is the exit node of the first link but the entry node of later ones, hence
                // the flip on i > 0. Example: link 12 with node 7 and reference node 7, then link
                // 34 with node 7 and reference node 9, give "-12,-34"; a null node id reads as 0
                // and gives "B".
                ids += (i == 0 ? "" : ",") + (node == 0 ? "B" : enteredOrLeftAtRefNode == (i > 0) ? "" : "-") + r.getInt(1);
            }
        }
        return ids;
    }
}
