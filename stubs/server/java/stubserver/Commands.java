// Stand-in for the app's backend server, which can't be had: the commands of
// /mobile/mobileapp.php and /mobile/mobiletoken.php, working on the in-memory Store.
// Replies are shaped exactly as the app's parsers (util/kotlin/ApiResponseParsers.kt) read them.
package stubserver;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

final class Commands {

    /** A refused request; the message is shown to the user by the app. */
    @SuppressWarnings("serial")
    static final class Refusal extends RuntimeException {
        Refusal(String message) { super(message, null, false, false); }
    }

    /** Commands whose reply is a plain list of lines: there the only failure the app understands is an empty body. */
    private static final Set<String> LINE_REPLIES = Set.of("MOBILE_GETBANKLIST", "MOBILE_GETBANKLISTPLUS",
            "MOBILE_GETPRODUCTLIST", "MOBILE_GETSOPRODUCTLIST", "MOBILE_GETDENOLIST");
    private static final long CODE_LIFETIME_MS = 10 * 60 * 1000;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final DateTimeFormatter REF_DATE = DateTimeFormatter.ofPattern("yyMMdd");

    private final Store s;
    private final String imageBase;
    private final SecureRandom random = new SecureRandom();

    Commands(Store store, String baseUrl) {
        this.s = store;
        this.imageBase = baseUrl + "/images/";
    }

    /** Runs one mobileapp.php request; the reply never ends with a newline. */
    String run(Map<String, String> f) {
        String command = f.getOrDefault("command", "");
        String reply;
        synchronized (s) {
            try {
                for (String v : f.values())
                    if (v.contains("|") || v.contains("\n") || v.contains("\r"))
                        throw new Refusal("Please do not use | or line breaks in your entries");
                reply = dispatch(command, f);
            } catch (Refusal r) {
                reply = failure(command, r.getMessage());
                System.out.println("[stub] " + command + " refused: " + r.getMessage());
            }
        }
        String first = reply.lines().findFirst().orElse("");
        System.out.println("[stub] " + command + " " + f.getOrDefault("username", "") + " -> "
                + (first.length() > 70 ? first.substring(0, 70) + "..." : first)
                + (reply.contains("\n") ? " (+" + (reply.lines().count() - 1) + " rows)" : ""));
        return reply;
    }

    /** The failure reply each parser understands. */
    private static String failure(String command, String message) {
        // The profile parser and the amount-rule parser read any non-empty row as data.
        if (LINE_REPLIES.contains(command) || command.equals("MOBILE_GETPROFILEPLUS")
                || command.equals("MOBILE_GETPRODUCTAMT")) return "";
        if (command.equals("MOBILE_GETSOCHARITYLIST")) return "0"; // 2-column rows: a 1-column row fails
        if (command.equals("MOBILE_GETQR")) return "2|" + message;
        return "0|" + message;
    }

    private String dispatch(String command, Map<String, String> f) {
        switch (command) {
            case "MOBILE_GETTIMEOUT": return String.valueOf(s.timeoutSeconds);
            case "MOBILE_LOGIN": return login(f);
            case "MOBILE_FORGOTPIN": return forgotPin(f);
            case "MOBILE_CHECKUSERNAME": return checkUsername(f);
            case "MOBILE_SENDVERIFICATION": return sendVerification(f);
            case "MOBILE_VERIFYCODE": return verifyCode(f);
            case "MOBILE_REGISTERPLUS": return register(f);
            case "MOBILE_GETPROFILEPLUS": return profile(f);
            case "MOBILE_EDITPROFILEPLUS": return editProfile(f);
            case "MOBILE_CHANGEPIN": return changePin(f);
            case "MOBILE_GETBANKLIST": auth(f); return bankList();
            case "MOBILE_GETBANKLISTPLUS": return bankList();
            case "MOBILE_GETCARDLISTPLUS": return cardList(f);
            case "MOBILE_ADDCARD": return addCard(f);
            case "MOBILE_EDITCARD": return editCard(f);
            case "MOBILE_DELETECARD": return deleteCard(f);
            case "MOBILE_GETPRODUCTLIST": return productList(f, false);
            case "MOBILE_GETSOPRODUCTLIST": return productList(f, true);
            case "MOBILE_GETACCLIST": return accountList(f);
            case "MOBILE_ADDACC": return addAccount(f);
            case "MOBILE_DELETEACC": return deleteAccount(f);
            case "MOBILE_GETPRODUCTAMT": return productAmount(f);
            case "MOBILE_GETDENOLIST": return denoList(f);
            case "MOBILE_GETDENOAMT": return denoAmount(f);
            case "MOBILE_GETCHARITYLIST": return charityList(f, false);
            case "MOBILE_GETSOCHARITYLIST": return charityList(f, true);
            case "MOBILE_GETFAVLIST": return favList(f);
            case "MOBILE_ADDCART": return addCart(f);
            case "MOBILE_GETCARTLIST": return cartList(f);
            case "MOBILE_DELETECART": return deleteCart(f);
            case "MOBILE_PAYBILLPLUS": return payCart(f);
            case "MOBILE_VIEWTXNPLUS": return txnList(f, null);
            case "MOBILE_GETTXNPLUS": return txnList(f, f.getOrDefault("txnindex", ""));
            case "MOBILE_GETNOTELIST": return noteList(f);
            case "MOBILE_READNOTE": return readNote(f);
            case "MOBILE_DELETENOTE": return deleteNote(f);
            case "MOBILE_GETADS": return s.advertImage.isEmpty() ? "" : imageBase + s.advertImage; // no advert line: no advert
            case "MOBILE_GETCSPLUS": return String.join("|", s.customerService);
            case "MOBILE_GETSOLIST": return orderList(f);
            case "MOBILE_ADDSO": return addOrder(f);
            case "MOBILE_EDITSO": return editOrder(f);
            case "MOBILE_DELETESO": return deleteOrder(f);
            case "MOBILE_GETQR": return queryQr(f);
            case "MOBILE_PAYQR": return payQr(f);
            default: throw new Refusal("Unknown command");
        }
    }

    /** /mobile/mobiletoken.php: stores the push token of a registered phone. */
    String pushToken(Map<String, String> f) {
        synchronized (s) {
            String phone = f.getOrDefault("phone", "");
            String token = f.getOrDefault("token", "");
            String reply;
            if (!s.users.containsKey(phone)) reply = "0|This number is not registered";
            else if (token.isEmpty() || token.contains("|") || token.contains("\n")) reply = "0|Missing push token";
            else {
                s.pushTokens.put(phone, token);
                reply = "1|Token saved";
            }
            System.out.println("[stub] token " + phone + " os=" + f.getOrDefault("os", "") + " -> " + reply);
            return reply;
        }
    }

    // ---------------------------------------------------------------- users and sign-in

    private static String field(Map<String, String> f, String name) {
        return f.getOrDefault(name, "").strip();
    }

    private Store.User knownUser(Map<String, String> f) {
        Store.User u = s.users.get(field(f, "username"));
        if (u == null) throw new Refusal("This number is not registered");
        return u;
    }

    /** Checks username + pin, as every credential-carrying command does. */
    private Store.User auth(Map<String, String> f) {
        Store.User u = knownUser(f);
        if (!u.pin.equals(f.getOrDefault("pin", ""))) throw new Refusal("Wrong PIN");
        return u;
    }

    private String login(Map<String, String> f) {
        String type = field(f, "login_type");
        if (!type.equals("PIN") && !type.equals("TOUCHID")) throw new Refusal("Unknown login type");
        Store.User u = auth(f);
        return "1|Welcome back, " + u.name;
    }

    private String forgotPin(Map<String, String> f) {
        Store.User u = knownUser(f);
        u.pin = digits(6);
        sms(u.number, "your new PIN is " + u.pin);
        return "1|A new PIN has been sent to " + u.number + " by SMS";
    }

    private static void checkNumber(String number) {
        if (!number.matches("\\d{7,15}")) throw new Refusal("Please enter a valid phone number");
    }

    private String checkUsername(Map<String, String> f) {
        String number = field(f, "username");
        checkNumber(number);
        if (s.users.containsKey(number)) throw new Refusal("This number is already registered");
        return "1|This number can be registered";
    }

    private String sendVerification(Map<String, String> f) {
        String number = field(f, "username");
        String type = field(f, "verify_type");
        if (!Set.of("LOGIN", "REGPLUS", "CARD", "").contains(type)) throw new Refusal("Unknown verification type");
        checkNumber(number);
        if (type.equals("REGPLUS") && s.users.containsKey(number)) throw new Refusal("This number is already registered");
        if (!type.equals("REGPLUS")) knownUser(f);
        Store.Code c = new Store.Code();
        c.code = digits(5);
        c.issuedAt = System.currentTimeMillis();
        s.codes.put(number + "/" + type, c);
        sms(number, "your code is " + c.code);
        return "1|A verification code has been sent to " + number;
    }

    private String verifyCode(Map<String, String> f) {
        String number = field(f, "username");
        Store.Code c = s.codes.get(number + "/" + field(f, "verify_type"));
        if (c == null) throw new Refusal("No code was sent to this number. Please request a new code");
        if (c.used || System.currentTimeMillis() - c.issuedAt > CODE_LIFETIME_MS)
            throw new Refusal("This code has expired. Please request a new code");
        if (!c.code.equals(field(f, "verify_code"))) throw new Refusal("Wrong verification code");
        c.used = true;
        return "1|Phone number verified";
    }

    private String register(Map<String, String> f) {
        String number = field(f, "username");
        checkNumber(number);
        if (s.users.containsKey(number)) throw new Refusal("This number is already registered");
        String pin = f.getOrDefault("pin", "");
        if (!pin.matches("\\d{6}")) throw new Refusal("The PIN must be 6 digits");
        String fullName = field(f, "fullname");
        if (fullName.isEmpty()) throw new Refusal("Please enter your full name");
        String name = field(f, "name").isEmpty() ? fullName.split("\\s+")[0] : field(f, "name");
        String email = checkEmail(field(f, "email"));
        String cardNo = checkNewCard(f, null);
        Store.User u = new Store.User();
        u.number = number;
        u.pin = pin;
        u.name = name;
        u.fullName = fullName;
        u.email = email;
        s.users.put(number, u);
        s.addCard(number, cardNo, month(f), field(f, "cardyear"), field(f, "cardcvv"), true);
        return "1|Registration successful. Welcome, " + name;
    }

    private static String checkEmail(String email) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Refusal("Please enter a valid email address");
        return email;
    }

    private String profile(Map<String, String> f) {
        Store.User u = auth(f);
        return u.number + "|" + u.name + "|" + u.fullName + "|" + u.email;
    }

    private String editProfile(Map<String, String> f) {
        Store.User u = auth(f);
        String fullName = field(f, "fullname");
        if (fullName.isEmpty()) throw new Refusal("Please enter your full name");
        String email = checkEmail(field(f, "email"));
        u.fullName = fullName;
        u.email = email;
        if (!field(f, "name").isEmpty()) u.name = field(f, "name");
        return "1|Profile updated";
    }

    private String changePin(Map<String, String> f) {
        Store.User u = knownUser(f);
        String newPin = f.getOrDefault("newpin", "");
        if (!u.pin.equals(f.getOrDefault("oldpin", ""))) throw new Refusal("Your current PIN is wrong");
        if (!newPin.matches("\\d{6}")) throw new Refusal("The new PIN must be 6 digits");
        if (newPin.equals(u.pin)) throw new Refusal("The new PIN must differ from the current PIN");
        u.pin = newPin;
        return "1|Your PIN has been changed";
    }

    private void sms(String number, String text) {
        s.lastSms.put(number, text);
        System.out.println("SMS to " + number + ": " + text);
    }

    private String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(random.nextInt(10));
        return b.toString();
    }

    // ---------------------------------------------------------------- banks and cards

    private String bankList() {
        return join(s.banks, b -> b.name);
    }

    private String cardList(Map<String, String> f) {
        Store.User u = auth(f);
        List<Store.Card> list = s.cardsOf(u.number);
        list.sort((a, b) -> Boolean.compare(b.isDefault, a.isDefault));
        return join(list, c -> c.index + "|" + c.lastDigits() + "|" + c.bank.name + "|" + c.month + "|" + c.year
                + "|" + c.type + "|" + (c.isDefault ? "1" : "0") + "|" + imageBase + c.bank.cardArt
                + "|" + imageBase + c.bank.logo + "|" + imageBase + s.cardTypeImages.getOrDefault(c.type, "")
                + "|" + c.bank.display);
    }

    /** Checks cardno1..4, expiry and CVV of a new card; returns the 16 digits. */
    private String checkNewCard(Map<String, String> f, String user) {
        StringBuilder number = new StringBuilder();
        for (int i = 1; i <= 4; i++) {
            String part = field(f, "cardno" + i);
            if (!part.matches("\\d{4}")) throw new Refusal("Please enter the full 16-digit card number");
            number.append(part);
        }
        String no = number.toString();
        if (Store.cardType(no) == null) throw new Refusal("Only Visa and Mastercard cards are accepted");
        if (s.bankFor(no) == null) throw new Refusal("Cards of this bank are not accepted");
        checkExpiry(f);
        if (!field(f, "cardcvv").matches("\\d{3}")) throw new Refusal("Please enter the 3-digit CVV");
        if (user != null)
            for (Store.Card c : s.cardsOf(user))
                if (c.number.equals(no)) throw new Refusal("This card is already registered");
        return no;
    }

    private static String month(Map<String, String> f) {
        String m = field(f, "cardmonth");
        return m.length() == 1 ? "0" + m : m;
    }

    private static void checkExpiry(Map<String, String> f) {
        String m = month(f), y = field(f, "cardyear");
        if (!m.matches("0[1-9]|1[0-2]")) throw new Refusal("Please enter a valid expiry month (01-12)");
        if (!y.matches("\\d{2}")) throw new Refusal("Please enter a valid expiry year (YY)");
        if (YearMonth.of(2000 + Integer.parseInt(y), Integer.parseInt(m)).isBefore(YearMonth.now()))
            throw new Refusal("This card has expired");
    }

    private static boolean expired(Store.Card c) {
        return YearMonth.of(2000 + Integer.parseInt(c.year), Integer.parseInt(c.month)).isBefore(YearMonth.now());
    }

    private Store.Card userCard(Store.User u, Map<String, String> f) {
        Store.Card c = s.card(u.number, field(f, "cardindex"));
        if (c == null) throw new Refusal("Card not found");
        return c;
    }

    private String addCard(Map<String, String> f) {
        Store.User u = auth(f);
        String no = checkNewCard(f, u.number);
        s.addCard(u.number, no, month(f), field(f, "cardyear"), field(f, "cardcvv"), field(f, "carddefault").equals("1"));
        return "1|Card ending " + no.substring(12) + " added";
    }

    private String editCard(Map<String, String> f) {
        Store.User u = auth(f);
        Store.Card c = userCard(u, f);
        checkExpiry(f);
        String cvv = field(f, "cardcvv");
        if (!cvv.isEmpty() && !cvv.equals(c.cvv)) throw new Refusal("The CVV does not match this card");
        c.month = month(f);
        c.year = field(f, "cardyear");
        if (field(f, "carddefault").equals("1")) s.setDefault(c);
        else if (c.isDefault) promoteOtherDefault(c);
        return "1|Card ending " + c.lastDigits() + " updated";
    }

    /** c stops being the default; the user's first other card takes over (a lone card stays default). */
    private void promoteOtherDefault(Store.Card c) {
        for (Store.Card other : s.cardsOf(c.user))
            if (other != c) {
                s.setDefault(other);
                return;
            }
    }

    private String deleteCard(Map<String, String> f) {
        Store.User u = auth(f);
        Store.Card c = userCard(u, f);
        if (c.isDefault) promoteOtherDefault(c);
        s.cards.remove(c);
        return "1|Card ending " + c.lastDigits() + " deleted";
    }

    // ---------------------------------------------------------------- products, accounts, charities

    private Store.Product product(Map<String, String> f) {
        Store.Product p = s.products.get(f.getOrDefault("product", ""));
        if (p == null) throw new Refusal("Unknown product");
        return p;
    }

    private String productList(Map<String, String> f, boolean standingOrders) {
        knownUser(f);
        List<String> names = new ArrayList<>();
        for (Store.Product p : s.products.values()) if (!standingOrders || p.inSoList) names.add(p.name);
        return String.join("\n", names);
    }

    private String accountList(Map<String, String> f) {
        Store.User u = auth(f);
        Store.Product p = product(f);
        List<Store.Account> list = new ArrayList<>();
        for (Store.Account a : s.accounts) if (a.user.equals(u.number) && a.product.equals(p.name)) list.add(a);
        return join(list, a -> a.index + "|" + a.product + "|" + a.number + "|" + a.description);
    }

    private static String checkDescription(String d, boolean required) {
        if ((required && d.isEmpty()) || d.length() > 255) throw new Refusal("Please enter a description of 1 to 255 characters");
        return d;
    }

    private String addAccount(Map<String, String> f) {
        Store.User u = auth(f);
        Store.Product p = product(f);
        String number = field(f, "accountno");
        String desc = checkDescription(field(f, "accountdesc"), true);
        if (p.needsAccount && number.isEmpty()) throw new Refusal("Please enter the account or phone number");
        for (Store.Account a : s.accounts)
            if (a.user.equals(u.number) && a.product.equals(p.name)
                    && (number.isEmpty() ? a.description.equals(desc) : a.number.equals(number)))
                throw new Refusal("This account is already saved");
        Store.Account a = new Store.Account();
        a.index = s.newIndex();
        a.user = u.number;
        a.product = p.name;
        a.number = number;
        a.description = desc;
        s.accounts.add(a);
        return "1|Account saved";
    }

    private String deleteAccount(Map<String, String> f) {
        Store.User u = auth(f);
        String index = field(f, "accountindex");
        boolean removed = s.accounts.removeIf(a -> a.user.equals(u.number) && String.valueOf(a.index).equals(index));
        if (!removed) throw new Refusal("Saved account not found");
        return "1|Account deleted";
    }

    private String productAmount(Map<String, String> f) {
        knownUser(f);
        Store.Product p = product(f);
        return switch (p.kind) {
            case "list" -> "1|" + String.join(":", p.amounts);
            case "range" -> "2|" + p.low.toPlainString() + ":" + p.high.toPlainString();
            default -> throw new Refusal(p.name + " is sold by denomination");
        };
    }

    private Store.Product denoProduct(Map<String, String> f) {
        knownUser(f);
        Store.Product p = product(f);
        if (!p.kind.equals("deno")) throw new Refusal(p.name + " has no denominations");
        return p;
    }

    private String denoList(Map<String, String> f) {
        return String.join("\n", denoProduct(f).denos.keySet());
    }

    private String denoAmount(Map<String, String> f) {
        Integer price = denoProduct(f).denos.get(field(f, "deno"));
        if (price == null) throw new Refusal("Unknown denomination");
        return String.valueOf(price);
    }

    private String charityList(Map<String, String> f, boolean standingOrders) {
        knownUser(f);
        if (standingOrders) return join(s.soCharities, c -> c.name + "|" + imageBase + c.logo);
        return join(s.charities, c -> c.name + "|" + imageBase + c.logo + "|" + c.recurring);
    }

    private static Store.Charity charity(List<Store.Charity> list, String name) {
        for (Store.Charity c : list) if (c.name.equals(name)) return c;
        throw new Refusal("Unknown charity");
    }

    /** Favourites: the distinct accounts the user has paid, newest first, for the products the strip shows. */
    private String favList(Map<String, String> f) {
        Store.User u = auth(f);
        Map<String, String> favs = new LinkedHashMap<>();
        Set<String> shown = Set.of("POWERInstant", "EASI Top-Up", "Progresif TopUp", "Charities");
        for (int i = s.txns.size() - 1; i >= 0 && favs.size() < 6; i--) {
            Store.Txn t = s.txns.get(i);
            if (!t.user.equals(u.number) || !t.status.equals("00") || !shown.contains(t.product) || t.accountNo.isEmpty())
                continue;
            String recurring = "";
            if (t.product.equals("Charities"))
                for (Store.Charity c : s.charities) if (c.name.equals(t.accountNo)) recurring = c.recurring;
            favs.putIfAbsent(t.product + "|" + t.accountNo, t.product + "|" + t.accountNo + "|" + t.description + "|" + recurring);
        }
        return String.join("\n", favs.values());
    }

    // ---------------------------------------------------------------- amounts and the cart

    /** Checks an amount against the product's rule; deno products need the denomination and its price. */
    private static BigDecimal checkAmount(Store.Product p, String amountText, String deno) {
        BigDecimal amount;
        try {
            amount = new BigDecimal(amountText.strip());
        } catch (NumberFormatException e) {
            throw new Refusal("Please enter a valid amount");
        }
        if (amount.signum() <= 0 || amount.stripTrailingZeros().scale() > 2)
            throw new Refusal("Please enter a valid amount");
        switch (p.kind) {
            case "list" -> {
                for (String a : p.amounts) if (new BigDecimal(a).compareTo(amount) == 0) return amount;
                throw new Refusal("Please choose one of the amounts " + String.join(", ", p.amounts));
            }
            case "range" -> {
                if (amount.compareTo(p.low) < 0 || amount.compareTo(p.high) > 0)
                    throw new Refusal("Please enter an amount from " + p.low.toPlainString() + " to " + p.high.toPlainString());
                return amount;
            }
            default -> {
                Integer price = p.denos.get(deno);
                if (price == null) throw new Refusal("Please choose a denomination of " + String.join(", ", p.denos.keySet()));
                if (BigDecimal.valueOf(price).compareTo(amount) != 0)
                    throw new Refusal("The price of denomination " + deno + " is " + price);
                return amount;
            }
        }
    }

    private static String checkDay(String day, boolean required) {
        if (day.isEmpty() && !required) return day;
        if (!day.matches("\\d{1,2}") || Integer.parseInt(day) < 1 || Integer.parseInt(day) > 31)
            throw new Refusal("Please choose a day from 1 to 31");
        return String.valueOf(Integer.parseInt(day));
    }

    private String addCart(Map<String, String> f) {
        Store.User u = auth(f);
        Store.Product p = product(f);
        String accountNo = field(f, "accountno");
        if (accountNo.isEmpty()) throw new Refusal("Please choose an account, number or denomination");
        String recurring = field(f, "recurringswitch");
        if (p.name.equals("Charities")) {
            Store.Charity c = charity(s.charities, accountNo);
            if (recurring.equals("1") && !c.recurring.equals("1"))
                throw new Refusal(c.name + " does not accept recurring donations");
        } else recurring = "";
        BigDecimal amount = checkAmount(p, field(f, "amount"), accountNo);
        Store.CartItem item = new Store.CartItem();
        item.index = s.newIndex();
        item.user = u.number;
        item.product = p.name;
        item.accountNo = accountNo;
        item.description = checkDescription(field(f, "accountdesc"), false);
        item.amount = Store.money(amount);
        item.recurring = recurring;
        item.day = checkDay(field(f, "dayset"), recurring.equals("1"));
        s.cart.add(item);
        return "1|Added to your cart";
    }

    private List<Store.CartItem> cartOf(String user) {
        List<Store.CartItem> list = new ArrayList<>();
        for (Store.CartItem c : s.cart) if (c.user.equals(user)) list.add(c);
        return list;
    }

    private String cartList(Map<String, String> f) {
        Store.User u = auth(f);
        return join(cartOf(u.number), c -> c.index + "|" + c.product + "|" + c.accountNo + "|" + c.description + "|" + c.amount);
    }

    private String deleteCart(Map<String, String> f) {
        Store.User u = auth(f);
        String index = field(f, "cartindex");
        if (!s.cart.removeIf(c -> c.user.equals(u.number) && String.valueOf(c.index).equals(index)))
            throw new Refusal("Cart item not found");
        return "1|Item removed from your cart";
    }

    private Store.Card payingCard(Store.User u, Map<String, String> f) {
        Store.Card card = userCard(u, f);
        if (expired(card)) throw new Refusal("This card has expired");
        return card;
    }

    private String payCart(Map<String, String> f) {
        Store.User u = auth(f);
        Store.Card card = payingCard(u, f);
        List<Store.CartItem> items = cartOf(u.number);
        if (items.isEmpty()) throw new Refusal("Your cart is empty");
        StringBuilder reply = new StringBuilder("1|OK");
        for (Store.CartItem item : items) {
            Store.Txn t = newTxn(u, item.product, item.amount, card, item.description, item.accountNo);
            reply.append('\n').append(t.ref).append('|').append(t.product).append('|').append(t.amount).append('|').append(t.status);
            note(u, item.product, "Paid", "Your payment of BND" + t.amount + " for " + item.product
                    + " (" + item.accountNo + ") was successful. Ref " + t.ref + ".");
        }
        s.cart.removeAll(items);
        return reply.toString();
    }

    /** Records a successful payment; token products get a token or voucher code sent by SMS. */
    private Store.Txn newTxn(Store.User u, String product, String amount, Store.Card card, String desc, String accountNo) {
        LocalDateTime now = LocalDateTime.now();
        Store.Txn t = new Store.Txn();
        t.index = s.newIndex();
        t.user = u.number;
        t.date = now.format(DATE);
        t.time = now.format(TIME);
        t.ref = "BP" + now.format(REF_DATE) + String.format("%04d", s.newRefSeq());
        t.product = product;
        t.status = "00";
        t.amount = amount;
        t.cardDigits = card.lastDigits();
        t.authNo = digits(6);
        t.description = desc;
        t.accountNo = accountNo;
        Store.Product p = s.products.get(product);
        if (product.equals("POWERInstant")) t.token = digits(20);
        else if (product.equals("Progresif ZOOM!")) t.token = digits(16);
        else if (p != null && p.kind.equals("deno")) t.token = voucher(product.startsWith("imagine") ? 12 : 16);
        else t.token = "";
        t.smsTo = t.token.isEmpty() ? "" : u.number;
        if (!t.token.isEmpty()) sms(u.number, product + " code " + t.token + " (ref " + t.ref + ")");
        s.txns.add(t);
        return t;
    }

    private String voucher(int n) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(chars.charAt(random.nextInt(chars.length())));
        return b.toString();
    }

    private void note(Store.User u, String title, String status, String message) {
        Store.Note n = new Store.Note();
        n.index = s.newIndex();
        n.user = u.number;
        n.title = title;
        n.status = status;
        n.message = message;
        s.notes.add(n);
    }

    // ---------------------------------------------------------------- history and notifications

    private String txnList(Map<String, String> f, String onlyIndex) {
        Store.User u = auth(f);
        List<Store.Txn> list = new ArrayList<>();
        for (int i = s.txns.size() - 1; i >= 0; i--) {
            Store.Txn t = s.txns.get(i);
            if (t.user.equals(u.number) && (onlyIndex == null || String.valueOf(t.index).equals(onlyIndex))) list.add(t);
        }
        if (onlyIndex != null && list.isEmpty()) throw new Refusal("Transaction not found");
        return join(list, t -> t.index + "|" + t.date + "|" + t.time + "|" + t.ref + "|" + t.product + "|" + t.status
                + "|" + t.amount + "|" + t.cardDigits + "|" + t.authNo + "|" + t.description + "|" + t.accountNo
                + "|" + t.token + "|" + t.smsTo);
    }

    private String noteList(Map<String, String> f) {
        Store.User u = auth(f);
        List<Store.Note> list = new ArrayList<>();
        for (int i = s.notes.size() - 1; i >= 0; i--) if (s.notes.get(i).user.equals(u.number)) list.add(s.notes.get(i));
        return join(list, n -> n.index + "|" + n.title + "|" + n.status + "|" + (n.read ? "Read" : "Unread") + "|" + n.message);
    }

    private Store.Note userNote(Store.User u, Map<String, String> f) {
        String index = field(f, "noteindex");
        for (Store.Note n : s.notes) if (n.user.equals(u.number) && String.valueOf(n.index).equals(index)) return n;
        throw new Refusal("Notification not found");
    }

    private String readNote(Map<String, String> f) {
        userNote(auth(f), f).read = true;
        return "1|Notification marked as read";
    }

    private String deleteNote(Map<String, String> f) {
        s.notes.remove(userNote(auth(f), f));
        return "1|Notification deleted";
    }

    // ---------------------------------------------------------------- standing orders

    private String orderList(Map<String, String> f) {
        Store.User u = auth(f);
        List<Store.Order> list = new ArrayList<>();
        for (Store.Order o : s.orders) if (o.user.equals(u.number)) list.add(o);
        return join(list, o -> o.index + "|" + o.product + "|" + o.accountNo + "|" + o.description + "|" + o.amount
                + "|" + o.day + "|" + o.notifySms);
    }

    private static String checkNotify(String number) {
        if (!number.isEmpty() && !number.matches("\\d{7,15}")) throw new Refusal("Please enter a valid phone number for SMS notification");
        return number;
    }

    private String addOrder(Map<String, String> f) {
        Store.User u = auth(f);
        Store.Product p = product(f);
        if (!p.inSoList) throw new Refusal(p.name + " is not available for standing orders");
        String accountNo = field(f, "accountno");
        String index = field(f, "accountindex");
        if (p.name.equals("Charities")) charity(s.soCharities, accountNo);
        else if (accountNo.isEmpty()) throw new Refusal("Please choose an account or number");
        if (!index.isEmpty() && s.accounts.stream().noneMatch(a -> a.user.equals(u.number) && String.valueOf(a.index).equals(index)))
            throw new Refusal("Saved account not found");
        Store.Order o = new Store.Order();
        o.amount = Store.money(checkAmount(p, field(f, "amount"), null));
        o.day = checkDay(field(f, "dayset"), true);
        o.notifySms = checkNotify(field(f, "notifysms"));
        o.description = checkDescription(field(f, "accountdesc"), false);
        o.index = s.newIndex();
        o.user = u.number;
        o.product = p.name;
        o.accountNo = accountNo;
        s.orders.add(o);
        return "1|Standing order added";
    }

    private Store.Order userOrder(Store.User u, Map<String, String> f) {
        String index = field(f, "accountindex");
        for (Store.Order o : s.orders) if (o.user.equals(u.number) && String.valueOf(o.index).equals(index)) return o;
        throw new Refusal("Standing order not found");
    }

    private String editOrder(Map<String, String> f) {
        Store.User u = auth(f);
        Store.Order o = userOrder(u, f);
        String amount = Store.money(checkAmount(s.products.get(o.product), field(f, "amount"), null));
        String day = checkDay(field(f, "dayset"), true);
        o.notifySms = checkNotify(field(f, "notifysms"));
        o.description = checkDescription(field(f, "accountdesc"), false);
        o.amount = amount;
        o.day = day;
        return "1|Standing order updated";
    }

    private String deleteOrder(Map<String, String> f) {
        Store.User u = auth(f);
        s.orders.remove(userOrder(u, f));
        return "1|Standing order deleted";
    }

    // ---------------------------------------------------------------- QR merchant payments

    private String queryQr(Map<String, String> f) {
        knownUser(f);
        String mid = field(f, "mid");
        Store.Merchant m = s.merchants.get(mid);
        if (m == null) throw new Refusal("Merchant id " + mid + " not found");
        return m.index + "|" + m.name + "|" + m.mid + "|" + m.amount;
    }

    private String payQr(Map<String, String> f) {
        Store.User u = auth(f);
        Store.Card card = payingCard(u, f);
        Store.Merchant m = s.merchants.get(field(f, "mid"));
        if (m == null || !String.valueOf(m.index).equals(field(f, "qrindex")))
            throw new Refusal("This payment is no longer pending");
        Store.Txn t = newTxn(u, m.name, m.amount, card, "QR payment " + m.mid, "");
        s.merchants.remove(m.mid);
        note(u, m.name, "Paid", "Your QR payment of BND" + m.amount + " to " + m.name + " was successful. Ref " + t.ref + ".");
        return "1|Paid BND" + m.amount + " to " + m.name + ". Ref " + t.ref;
    }

    private static <T> String join(List<T> items, Function<T, String> row) {
        List<String> rows = new ArrayList<>();
        for (T t : items) rows.add(row.apply(t));
        return String.join("\n", rows);
    }
}
