/*
 * Queries product and order buckets on the local cloud server through the Kii storage API, as the
 * purchase screen does. setUp starts the server and initializes Kii before each test. The product
 * test reads an app-wide bucket. The order test writes to one user's bucket and checks that
 * another user cannot query it.
 */
package com.brivelor.cloud.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivelor.cloud.storage.exception.app.ForbiddenException;
import com.brivelor.cloud.storage.query.KiiClause;
import com.brivelor.cloud.storage.query.KiiQuery;
import com.brivelor.cloud.storage.query.KiiQueryResult;

import host.LocalServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Bucket queries against the local cloud server, as the purchase screen makes them. */
@RunWith(RobolectricTestRunner.class)
public class KiiBucketTest {

    /**
     * The package name serves as the product_id; the assertions need the server to hold exactly
     * one product with this id, priced at 2.99.
     */
    private final String pkg = RuntimeEnvironment.getApplication().getPackageName();

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        Kii.initialize("jitt", "jitt-key", Kii.Site.CN);
    }

    @Test
    public void queryProductsOfTheAppBucket() throws Exception {
        KiiQuery query = new KiiQuery(KiiClause.equals("product_id", pkg));
        List<KiiObject> products = Kii.bucket("products").query(query).getResult();
        assertEquals(1, products.size());
        KiiObject product = products.get(0);
        assertEquals(pkg, product.getString("product_id"));
        assertEquals(2.99, product.getDouble("price"), 0);
        assertTrue(product.toJSON().toString().contains(pkg));
        // A value that matches nothing yields an empty list, not an error.
        assertTrue(Kii.bucket("products").query(new KiiQuery(KiiClause.equals("product_id", "x"))).getResult().isEmpty());
    }

    @Test
    public void queryOrdersOfTheUserBucket() throws Exception {
        // The nanoTime suffix keeps user names distinct across runs on the same server.
        KiiUser.builderWithName("buyer" + System.nanoTime()).build().register("secret");
        KiiUser buyer = KiiUser.getCurrentUser();
        for (String product : new String[] {pkg, pkg + ".routeplanner"}) {
            KiiObject order = buyer.bucket("orders").object();
            order.set("product_id", product);
            order.save();
        }
        KiiQuery query = new KiiQuery(KiiClause.equals("product_id", pkg));
        KiiQueryResult<KiiObject> result = KiiUser.getCurrentUser().bucket("orders").query(query);
        // Only one of the two orders matches, which shows that equals compares whole values, not
        // prefixes.
        assertEquals(1, result.getResult().size());
        assertEquals(pkg, result.getResult().get(0).getString("product_id"));

        // Registering makes this new user the current one, so the next query runs with its
        // credentials against the buyer's bucket.
        KiiUser.builderWithName("other" + System.nanoTime()).build().register("secret");
        try {
            buyer.bucket("orders").query(query);
            throw new AssertionError("another user read the orders");
        } catch (ForbiddenException expected) {
        }
    }
}
