// Stand-in for the app's backend API: payments and subscriptions for any package of the catalog
// (courses and test series alike). An order is made only for the amount of a package's own price
// (price less its app discount, in paise); a payment subscribes the user to the package it names
// when its id is the one the Razorpay stand-in gives for one of the user's orders at that
// package's price; a free subscription takes only a package priced 0.
package stubs.server;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_NOT_FOUND;
import static java.net.HttpURLConnection.HTTP_PAYMENT_REQUIRED;

import stubs.server.ApiServer.Call;
import stubs.server.ApiServer.Refusal;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps every order in one in-memory list, numbered order_1, order_2 and so on, and accepts an
 * order only when its rounded amount equals some priced package's amount(): a price of 500 with a
 * 10 percent app discount gives 500 × 90 = 45000 paise. pay() accepts a payment id only if it
 * equals the SHA-256-derived id for one of the caller's orders at that package's amount. With
 * Razorpay itself, checkout issues the payment id and the server checks a signature sent with it.
 */
final class Payments {

    /** The Razorpay key id the app's checkout opens with (its setKeyID). */
    static final String RAZORPAY_KEY_ID = "YOUR_RAZORPAY_KEY_ID";

    private static final class Order {
        final String id, userId;
        final double amount;

        Order(String id, String userId, double amount) {
            this.id = id;
            this.userId = userId;
            this.amount = amount;
        }
    }

    private final List<Order> orders = new ArrayList<>();

    /** The amount the package costs, in paise: its price less its app discount (a percentage). */
    static long amount(Map<String, Object> item) {
        long price = ((Number) item.getOrDefault("price", 0L)).longValue();
        long discount = ((Number) item.getOrDefault("app_discount", 0L)).longValue();
        return price * (100 - discount);
    }

    /** POST /payment-order {amount, currency}: {"text":<order id>}. */
    Map<String, Object> order(Call call) {
        String userId = ApiServer.accounts.userId(call);
        Object amount = call.params.get("amount");
        if (!(amount instanceof Number) || !"INR".equals(call.text("currency"))) throw new Refusal(HTTP_BAD_REQUEST, "Amount and currency are required");
        double paise = ((Number) amount).doubleValue();
        boolean priced = false;
        for (Map<String, Object> item : ApiServer.catalog.packages) {
            if (amount(item) > 0 && amount(item) == Math.round(paise)) priced = true;
        }
        if (!priced) throw new Refusal(HTTP_BAD_REQUEST, "No package at this price");
        Order order = new Order("order_" + (orders.size() + 1), userId, paise);
        orders.add(order);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("text", order.id);
        return answer;
    }

    /** POST /package/payment {payment_id, package_id}: subscribes the user to the package. */
    Map<String, Object> pay(Call call) {
        String userId = ApiServer.accounts.userId(call);
        Map<String, Object> item = ApiServer.catalog.find(call.text("package_id"));
        String paymentId = call.text("payment_id");
        for (Order order : orders) {
            if (order.userId.equals(userId) && Math.round(order.amount) == amount(item) && amount(item) > 0
                    && paymentId.equals(paymentId(order))) {
                ApiServer.catalog.subscribe(userId, (String) item.get("id"));
                return new LinkedHashMap<>();
            }
        }
        throw new Refusal(HTTP_PAYMENT_REQUIRED, "Payment not verified");
    }

    /** POST /subscribe/free/{id}: subscribes the user to a package priced 0. */
    Map<String, Object> subscribeFree(Call call) {
        String userId = ApiServer.accounts.userId(call);
        if (call.rest.length != 1) throw new Refusal(HTTP_NOT_FOUND, "No such package");
        Map<String, Object> item = ApiServer.catalog.find(call.rest[0]);
        if (amount(item) != 0) throw new Refusal(HTTP_PAYMENT_REQUIRED, "This package is not free");
        ApiServer.catalog.subscribe(userId, (String) item.get("id"));
        return new LinkedHashMap<>();
    }

    /** The id the Razorpay stand-in reports for a paid order: its key id, order id and amount (as the app puts it). */
    private static String paymentId(Order order) {
        String text = RAZORPAY_KEY_ID + "|" + order.id + "|" + order.amount;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder id = new StringBuilder("pay_");
            for (int i = 0; i < 7; i++) id.append(String.format("%02x", digest[i]));
            return id.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
