// Stand-in for the app's backend server, which can't be had: the in-memory state of that
// server, seeded from the line-oriented data file (stubs/server/data.txt; format described there).
package stubserver;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** All server state. Not thread-safe by itself: callers synchronize on the Store. */
final class Store {

    static final class User {
        String number, pin, name, fullName, email;
    }

    static final class Bank {
        String name, display, cardArt, logo;
        List<String> prefixes = new ArrayList<>();
    }

    /** kind is "list" (drop-down amounts), "range" (low..high) or "deno" (denomination -> price). */
    static final class Product {
        String name, kind;
        boolean inSoList, needsAccount;
        List<String> amounts = new ArrayList<>();
        BigDecimal low, high;
        Map<String, Integer> denos = new LinkedHashMap<>();
    }

    static final class Charity {
        String name, logo, recurring;
    }

    static final class Card {
        int index;
        String user, number, month, year, cvv, type;
        boolean isDefault;
        Bank bank;

        String lastDigits() { return number.substring(number.length() - 4); }
    }

    static final class Account {
        int index;
        String user, product, number, description;
    }

    static final class CartItem {
        int index;
        String user, product, accountNo, description, amount, recurring, day;
    }

    static final class Note {
        int index;
        String user, title, status, message;
        boolean read;
    }

    static final class Txn {
        int index;
        String user, date, time, ref, product, status, amount, cardDigits, authNo, description, accountNo, token, smsTo;
    }

    static final class Order {
        int index;
        String user, product, accountNo, description, amount, day, notifySms;
    }

    static final class Merchant {
        int index;
        String mid, name, amount;
    }

    static final class Code {
        String code;
        long issuedAt;
        boolean used;
    }

    int timeoutSeconds = 300;
    String advertImage = "";
    String[] customerService = new String[6];
    final Map<String, String> cardTypeImages = new HashMap<>();
    final List<Bank> banks = new ArrayList<>();
    final Map<String, Product> products = new LinkedHashMap<>();
    final List<Charity> charities = new ArrayList<>();
    final List<Charity> soCharities = new ArrayList<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final List<Card> cards = new ArrayList<>();
    final List<Account> accounts = new ArrayList<>();
    final List<CartItem> cart = new ArrayList<>();
    final List<Note> notes = new ArrayList<>();
    final List<Txn> txns = new ArrayList<>();
    final List<Order> orders = new ArrayList<>();
    final Map<String, Merchant> merchants = new LinkedHashMap<>();
    /** Key: username + "/" + verify_type. */
    final Map<String, Code> codes = new HashMap<>();
    final Map<String, String> pushTokens = new HashMap<>();
    final Map<String, String> lastSms = new HashMap<>();

    private int nextIndex = 1;
    private int nextRef = 1;

    int newIndex() { return nextIndex++; }

    int newRefSeq() { return nextRef++; }

    static Store load(Path file) throws IOException {
        Store s = new Store();
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            try {
                s.addRecord(line.split("\\|", -1));
            } catch (RuntimeException e) {
                throw new IOException(file + ":" + (i + 1) + ": " + e.getMessage() + ": " + line, e);
            }
        }
        for (Card c : s.cards) if (c.bank == null) throw new IOException("no bank matches card " + c.number);
        s.nextRef = s.txns.size() + 1;
        return s;
    }

    private void addRecord(String[] f) {
        switch (f[0]) {
            case "timeout" -> timeoutSeconds = Integer.parseInt(need(f, 2)[1]);
            case "advert" -> advertImage = need(f, 2)[1];
            case "cs" -> customerService = java.util.Arrays.copyOfRange(need(f, 7), 1, 7);
            case "cardtype" -> cardTypeImages.put(need(f, 3)[1], f[2]);
            case "bank" -> {
                Bank b = new Bank();
                b.name = need(f, 6)[1];
                b.display = f[2];
                for (String p : f[3].split(",")) if (!p.isBlank()) b.prefixes.add(p.strip());
                b.cardArt = f[4];
                b.logo = f[5];
                banks.add(b);
            }
            case "product" -> {
                Product p = new Product();
                p.name = need(f, 6)[1];
                p.inSoList = f[2].equals("1");
                p.needsAccount = f[3].equals("1");
                p.kind = f[4];
                switch (p.kind) {
                    case "list" -> p.amounts.addAll(List.of(f[5].split(":")));
                    case "range" -> {
                        String[] r = f[5].split(":");
                        p.low = new BigDecimal(r[0]);
                        p.high = new BigDecimal(r[1]);
                    }
                    case "deno" -> {
                        for (String d : f[5].split(":")) {
                            String[] kv = d.split("=");
                            p.denos.put(kv[0], Integer.parseInt(kv[1]));
                        }
                    }
                    default -> throw new IllegalArgumentException("unknown amount rule " + p.kind);
                }
                products.put(p.name, p);
            }
            case "charity" -> charities.add(charity(need(f, 4)[1], f[2], f[3]));
            case "socharity" -> soCharities.add(charity(need(f, 3)[1], f[2], ""));
            case "user" -> {
                User u = new User();
                u.number = need(f, 6)[1];
                u.pin = f[2];
                u.name = f[3];
                u.fullName = f[4];
                u.email = f[5];
                users.put(u.number, u);
            }
            case "card" -> {
                need(f, 7);
                addCard(user(f[1]), f[2], f[3], f[4], f[5], f[6].equals("1"));
            }
            case "account" -> {
                Account a = new Account();
                a.index = newIndex();
                a.user = user(need(f, 5)[1]);
                a.product = product(f[2]);
                a.number = f[3];
                a.description = f[4];
                accounts.add(a);
            }
            case "cart" -> {
                CartItem c = new CartItem();
                c.index = newIndex();
                c.user = user(need(f, 6)[1]);
                c.product = product(f[2]);
                c.accountNo = f[3];
                c.description = f[4];
                c.amount = money(new BigDecimal(f[5]));
                c.recurring = "";
                c.day = "";
                cart.add(c);
            }
            case "note" -> {
                Note n = new Note();
                n.index = newIndex();
                n.user = user(need(f, 6)[1]);
                n.title = f[2];
                n.status = f[3];
                n.read = f[4].equals("Read");
                n.message = f[5];
                notes.add(n);
            }
            case "txn" -> {
                Txn t = new Txn();
                t.index = newIndex();
                t.user = user(need(f, 14)[1]);
                t.date = f[2];
                t.time = f[3];
                t.ref = f[4];
                t.product = f[5];
                t.status = f[6];
                t.amount = f[7];
                t.cardDigits = f[8];
                t.authNo = f[9];
                t.description = f[10];
                t.accountNo = f[11];
                t.token = f[12];
                t.smsTo = f[13];
                txns.add(t);
            }
            case "so" -> {
                Order o = new Order();
                o.index = newIndex();
                o.user = user(need(f, 8)[1]);
                o.product = product(f[2]);
                o.accountNo = f[3];
                o.description = f[4];
                o.amount = money(new BigDecimal(f[5]));
                o.day = f[6];
                o.notifySms = f[7];
                orders.add(o);
            }
            case "merchant" -> {
                Merchant m = new Merchant();
                m.index = newIndex();
                m.mid = need(f, 4)[1];
                m.name = f[2];
                m.amount = money(new BigDecimal(f[3]));
                merchants.put(m.mid, m);
            }
            default -> throw new IllegalArgumentException("unknown section " + f[0]);
        }
    }

    private static String[] need(String[] f, int n) {
        if (f.length != n) throw new IllegalArgumentException("expected " + n + " fields, got " + f.length);
        return f;
    }

    private static Charity charity(String name, String logo, String recurring) {
        Charity c = new Charity();
        c.name = name;
        c.logo = logo;
        c.recurring = recurring;
        return c;
    }

    private String user(String number) {
        if (!users.containsKey(number)) throw new IllegalArgumentException("unknown user " + number);
        return number;
    }

    private String product(String name) {
        if (!products.containsKey(name)) throw new IllegalArgumentException("unknown product " + name);
        return name;
    }

    // ---- helpers used by the commands ----

    /** Adds a card (number already checked); keeps exactly one default card per user. */
    Card addCard(String user, String number, String month, String year, String cvv, boolean makeDefault) {
        Card c = new Card();
        c.index = newIndex();
        c.user = user;
        c.number = number;
        c.month = month;
        c.year = year;
        c.cvv = cvv;
        c.type = cardType(number);
        c.bank = bankFor(number);
        boolean first = cardsOf(user).isEmpty();
        cards.add(c);
        if (makeDefault || first) setDefault(c);
        return c;
    }

    void setDefault(Card card) {
        for (Card c : cardsOf(card.user)) c.isDefault = (c == card);
    }

    List<Card> cardsOf(String user) {
        List<Card> out = new ArrayList<>();
        for (Card c : cards) if (c.user.equals(user)) out.add(c);
        return out;
    }

    Card card(String user, String index) {
        for (Card c : cards) if (c.user.equals(user) && String.valueOf(c.index).equals(index)) return c;
        return null;
    }

    /** "VISA" for 4..., "MASTERCARD" for 2... or 5..., null for anything else. */
    static String cardType(String number) {
        if (number.startsWith("4")) return "VISA";
        if (number.startsWith("5") || number.startsWith("2")) return "MASTERCARD";
        return null;
    }

    /** The bank whose prefix starts the number, else the catch-all bank (one with no prefixes). */
    Bank bankFor(String number) {
        Bank fallback = null;
        for (Bank b : banks) {
            if (b.prefixes.isEmpty() && fallback == null) fallback = b;
            for (String p : b.prefixes) if (number.startsWith(p)) return b;
        }
        return fallback;
    }

    static String money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
