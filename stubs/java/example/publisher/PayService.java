package example.publisher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the publisher's pay service, which cannot be had here. Every payment is answered
 * unpaid, and it holds no paid orders unless a test's own call adds one.
 */
public class PayService {
    public interface PayListener {
        void onPayResult(boolean paid, String error);
    }

    public static class Order {
        public final String orderId;
        public final String productId;

        public Order(String orderId, String productId) {
            this.orderId = orderId;
            this.productId = productId;
        }
    }

    private static final Map<String, Order> sUndeliveredOrders = new LinkedHashMap<String, Order>();

    public static void pay(String productId, String amount, String param, PayListener listener) {
        listener.onPayResult(false, "unpaid");
    }

    /** Only a test's own call adds a paid order. */
    public static synchronized void addPaidOrder(Order order) {
        sUndeliveredOrders.put(order.orderId, order);
    }

    public static synchronized List<Order> getUndeliveredOrders() {
        return new ArrayList<Order>(sUndeliveredOrders.values());
    }

    public static synchronized void confirmDelivered(String orderId) {
        sUndeliveredOrders.remove(orderId);
    }

    public static void exitGame() {
    }
}
