/*
 * Заглушка HTTP-сервиса склада (MainActivity.base_path): самого сервиса здесь нет.
 * Небольшая рабочая замена на com.sun.net.httpserver: читает из orders.json заказы, число
 * ячеек-корзин и режим сортировки, держит состояние в памяти и отвечает на вызовы приложения
 * takeout, getOrdersInBaskets, sendOrderFromKamorka и sendToTrip. Тесты запускают ее у себя
 * на 127.0.0.1:82, а stubs/hosts направляет туда basket.example.
 */
package com.example.warehouse;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class WarehouseService {
    static class Line {
        String id;
        String barcode;
        String name;
        int count; // сколько еще разложить
    }

    static class Order {
        int order;
        List<Line> goods;
        int cell; // 0 - заказ не в корзине
        boolean inTrip;
    }

    static class Data {
        String user_password;
        int cells;
        int mode;
        String mode_name;
        List<Order> orders;
    }

    private final Gson gson = new Gson();
    private final Data data;
    private final String auth;
    private final HttpServer server;

    public WarehouseService(Path dataFile, int port) throws IOException {
        this.data = this.gson.fromJson(Files.readString(dataFile), Data.class);
        this.auth = "Basic " + Base64.getEncoder().encodeToString(this.data.user_password.getBytes(StandardCharsets.UTF_8));
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/ut/hs/stock/", this::handle);
        this.server.start();
    }

    public void stop() {
        this.server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        Object answer;
        if (!this.auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            answer = error("нет доступа");
        } else if (path.endsWith("/takeout")) {
            answer = takeout(JsonParser.parseString(body).getAsJsonObject().get("barcode").getAsString());
        } else if (path.endsWith("/getOrdersInBaskets")) {
            answer = ordersInBaskets();
        } else if (path.endsWith("/sendOrderFromKamorka")) {
            int number = JsonParser.parseString(body).getAsJsonObject().get("order").getAsInt();
            Order order = find(o -> o.order == number && o.cell != 0);
            if (order == null) {
                status = 404;
                answer = error("заказа нет в корзинах");
            } else {
                order.inTrip = true;
                answer = Map.of("error", false);
            }
        } else if (path.endsWith("/sendToTrip")) {
            for (Order order : this.data.orders) {
                if (order.inTrip) {
                    order.cell = 0;
                    order.inTrip = false;
                }
            }
            answer = Map.of("error", false);
        } else {
            status = 404;
            answer = error("нет такого вызова");
        }
        byte[] out = this.gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    // одна единица товара раскладывается в ячейку его заказа
    private Object takeout(String barcode) {
        Order order = null;
        Line line = null;
        boolean known = false;
        for (Order o : this.data.orders) {
            for (Line l : o.goods) {
                if (l.barcode.equals(barcode)) {
                    known = true;
                    if (line == null && l.count > 0) {
                        order = o;
                        line = l;
                    }
                }
            }
        }
        if (line == null) {
            return error(known ? "товар " + barcode + " уже разложен" : "неизвестный штрихкод " + barcode);
        }
        if (order.cell == 0) {
            order.cell = freeCell();
            if (order.cell == 0) {
                return error("нет свободной ячейки");
            }
        }
        line.count--;
        boolean complete = true;
        List<Map<String, String>> list = new ArrayList<>();
        for (Line l : order.goods) {
            complete = complete && l.count == 0;
            list.add(Map.of("id", l.id, "name", l.name, "count", Integer.toString(l.count)));
        }
        String message = complete ? "заказ " + order.order + " собран" : "ячейка " + order.cell;
        return Map.of("error", false, "cell", order.cell, "name", line.name, "message", message,
                "mode", this.data.mode, "mode_name", this.data.mode_name, "list", list);
    }

    private int freeCell() {
        for (int cell = 1; cell <= this.data.cells; cell++) {
            int c = cell;
            if (find(o -> o.cell == c) == null) {
                return cell;
            }
        }
        return 0;
    }

    private Order find(Predicate<Order> test) {
        for (Order order : this.data.orders) {
            if (test.test(order)) {
                return order;
            }
        }
        return null;
    }

    private List<Map<String, Object>> ordersInBaskets() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Order order : this.data.orders) {
            if (order.cell != 0) {
                list.add(Map.of("Order", order.order, "Basket", Integer.toString(order.cell), "inTrip", order.inTrip));
            }
        }
        return list;
    }

    private static Map<String, Object> error(String errordesc) {
        return Map.of("error", true, "errordesc", errordesc);
    }
}
