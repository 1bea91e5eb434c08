/*
 * Stand-in for the company's mobile gateway, written for this project: the loyalty service behind
 * it. It answers the app's SOAP actions from its own in-memory state, seeded from data.xml:
 * accounts, their sessions, codes, cards, transactions, promotions, stations and addresses.
 */
package gateway;

import gateway.Gateway.Log;
import gateway.Gateway.N;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

final class Store {
    private static final String EMAIL = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    private static final long CODE_TTL = 5 * 60 * 1000;
    private static final DateTimeFormatter SAP_DATE = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter SAP_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    /** Profile fields the app writes (registration, profile) and reads back. */
    private static final List<String> PROFILE = List.of("AEMAIL", "APDATA", "BASHLOY", "BDATE", "CHILD",
            "COMPLOY", "EMAIL", "FLAT", "FNAME", "GENDER", "LNAME", "MNAME", "MSTAT", "MTEL", "POST", "PTYPE",
            "REGIONID", "TOWNID", "TOWN", "STREETID", "STREET", "HOUSE", "BUILD", "HOUSE2");
    private static final List<String> CLIENT_DATA = List.of("AEMAIL", "APDATA", "COMPLOY", "EMAIL", "FNAME",
            "LNAME", "MNAME", "MSTAT", "CHILD", "CSTAT", "LBAL_DESC", "PCNUM3", "POST", "FLAT", "GENDER",
            "REGIONID", "TOWN", "TOWNID", "STREET", "STREETID", "HOUSE", "BUILD", "HOUSE2", "CNUM", "SHCODE", "LBAL");
    private static final String[] STATION_FLAGS = {"ai100", "ai92", "ai95", "ai95e6", "ai98", "atum92", "atum95",
            "atum95e6", "dt", "gaz", "hour24", "atm", "carwash", "discounts", "terminal", "shop", "wc", "wifi",
            "mastercard", "visa", "mir", "autost", "promo", "cafe", "fuel_card", "yaz"};
    private static final String SESSION_EXPIRED = "Сессия истекла, войдите ещё раз";

    private final Log log;
    private final long tokenTtl;
    private final Random random = new Random();
    private final Map<String, Map<String, String>> connections = new HashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Issued cards nobody has registered yet, by number. */
    private final Map<String, Element> cards = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final List<Element> rates = new ArrayList<>();
    private final List<Element> promos = new ArrayList<>();
    private final List<Element> stations = new ArrayList<>();
    private final List<Element> regions = new ArrayList<>();
    private final List<String> acknowledgements = new ArrayList<>();
    private final List<Map<String, String>> feedback = new ArrayList<>();

    private static final class Account {
        /** SAP fields in capitals, plus password, verified, sms, barcode, expire-points, expire-date. */
        final Map<String, String> f = new HashMap<>();
        final List<Element> transactions = new ArrayList<>();
        /** Raised when the password changes; tokens of an older generation are void. */
        int gen;

        String get(String key) {
            return f.getOrDefault(key, "");
        }

        boolean is(String key) {
            return "Y".equals(f.get(key));
        }
    }

    /** An access token (AUTHTOKEN, short-lived) or a pass token (AUTHTOKEN_PASS, stands for the password). */
    private static final class Token {
        final String value = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
        final Account account;
        final boolean access;
        final long until;
        final Token pass;
        int gen;

        Token(Account account, boolean access, long until, Token pass) {
            this.account = account;
            this.access = access;
            this.until = until;
            this.pass = pass;
            this.gen = account.gen;
        }
    }

    private static final class Code {
        final String code;
        final long until;
        final String pass;

        Code(String code, long until, String pass) {
            this.code = code;
            this.until = until;
            this.pass = pass;
        }
    }

    Store(Path data, Log log, long tokenTtl) throws Exception {
        this.log = log;
        this.tokenTtl = tokenTtl;
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data.toFile()).getDocumentElement();
        for (Element e : Gateway.children(root)) {
            switch (e.getTagName()) {
                case "account":
                    Account account = new Account();
                    NamedNodeMap attributes = e.getAttributes();
                    for (int i = 0; i < attributes.getLength(); i++) {
                        Node a = attributes.item(i);
                        account.f.put(a.getNodeName(), a.getNodeValue());
                    }
                    account.transactions.addAll(Gateway.children(e));
                    accounts.put(account.get("CNUM"), account);
                    break;
                case "card": cards.put(e.getAttribute("CNUM"), e); break;
                case "rate": rates.add(e); break;
                case "promo": promos.add(e); break;
                case "station": stations.add(e); break;
                case "region": regions.add(e); break;
                default: throw new IllegalArgumentException("unknown element " + e.getTagName());
            }
        }
        // The codes mailed when the seeded unverified accounts registered.
        for (Account a : accounts.values()) {
            if (!a.is("verified")) {
                mailCode(a);
            }
        }
    }

    synchronized String connect() {
        String id = UUID.randomUUID().toString();
        connections.put(id, new HashMap<>());
        return id;
    }

    synchronized boolean connected(String id) {
        return id != null && connections.containsKey(id);
    }

    synchronized boolean pushToken(String id, String token) {
        Map<String, String> connection = connections.get(id);
        if (connection != null) {
            connection.put("push", token);
        }
        return connection != null;
    }

    synchronized List<N> call(String action, Map<String, String> p, String appcid) {
        switch (action) {
            case "userSignInV3": return signIn(p);
            case "userAuthSMS": return signInSms(p);
            case "readClientData": return readClientData(p);
            case "writeClientData": return writeClientData(p);
            case "createClientDataREQ": return registrationSms(p);
            case "createClientData": return register(p);
            case "pushClientVerify": return clientVerify(p);
            case "userPassChange": return changePassword(p);
            case "getActualBalance": return balance(p);
            case "getExprSoon": return expiringSoon(p);
            case "getElCard": return electronicCard(p);
            case "cardLockSMS": return cardSms(p, "lock", "E0008");
            case "cardLock": return cardStatus(p, "lock", "E0008", "E0004", "Карта заблокирована");
            case "cardUnblockSMS": return cardSms(p, "unblock", "E0004");
            case "cardUnblock": return cardStatus(p, "unblock", "E0004", "E0008", "Карта разблокирована");
            case "getBaseRate": return baseRate(p);
            case "getLoyTransListV3": return transactions(p);
            case "getTransDet": return transactionDetail(p);
            case "getPromoData": return promotions(p);
            case "getPromoDataONE": return promotion(p);
            case "pushPromoData": return acknowledge(p);
            case "getPetrolStations": return petrolStations(p);
            case "checkAddress": return address(p);
            case "pushCustFeedback": return sendFeedback(p);
            case "updateInstallationData": return installation(p, appcid);
            default: throw new IllegalArgumentException("unknown action " + action);
        }
    }

    // Sign-in

    private List<N> signIn(Map<String, String> p) {
        Account a = find(p.get("CNUM"), p.get("EMAIL"));
        boolean silent = "X".equals(p.get("NOTSMS"));
        Token pass = null;
        if (a != null && silent && !empty(p.get("TOKEN"))) {
            pass = valid(p.get("TOKEN"), false);
            pass = pass != null && pass.account == a ? pass : null;
        } else if (a != null && !empty(p.get("PASSWORD")) && a.get("password").equals(p.get("PASSWORD"))) {
            pass = issue(a, false, null);
        }
        if (pass == null) {
            return signInReply(130, "Неверный номер карты, e-mail или пароль", "", "");
        }
        if (!silent && a.is("sms")) {
            String code = code(4);
            codes.put("login" + a.get("CNUM"), new Code(code, now() + CODE_TTL, pass.value));
            log.sms(a.get("MTEL"), code);
            return signInReply(140, "Код подтверждения отправлен в SMS", "", pass.value);
        }
        return signInReply(100, "Вход выполнен", issue(a, true, pass).value, pass.value);
    }

    private static List<N> signInReply(int code, String desc, String access, String pass) {
        return List.of(v("STAT", code), v("STAT_DESC", desc), v("AUTHTOKEN", access), v("AUTHTOKEN_PASS", pass));
    }

    private List<N> signInSms(Map<String, String> p) {
        Account a = find(p.get("IV_CNUM"), p.get("IV_EMAIL"));
        Code c = a == null ? null : codes.get("login" + a.get("CNUM"));
        Token pass = c == null || c.until < now() ? null : valid(c.pass, false);
        if (pass == null) {
            return evReply(130, "Срок действия кода истёк, войдите ещё раз", "EV_AUTHTOKEN", "");
        }
        if (!c.code.equals(trim(p.get("IV_CODE")))) {
            return evReply(120, "Неверный код из SMS", "EV_AUTHTOKEN", "");
        }
        codes.remove("login" + a.get("CNUM"));
        return evReply(100, "Вход выполнен", "EV_AUTHTOKEN", issue(a, true, pass).value);
    }

    // Client data

    private List<N> readClientData(Map<String, String> p) {
        Account a = session(p.get("ATOKEN"));
        if (a == null) {
            return stat("STAT", 403, SESSION_EXPIRED);
        }
        List<N> reply = stat("STAT", a.is("verified") ? 100 : 130, a.is("verified") ? "OK" : "E-mail не подтверждён");
        for (String key : CLIENT_DATA) {
            reply.add(v(key, a.get(key)));
        }
        reply.add(v("BDATE", a.get("BDATE").isEmpty() ? "00000000" : a.get("BDATE")));
        reply.add(v("MTEL", a.get("MTEL").isEmpty() ? "" : "+7" + a.get("MTEL")));
        reply.add(table("PTYPE", a.get("PTYPE").isEmpty() ? List.of() : List.of(v("item", a.get("PTYPE")))));
        return reply;
    }

    private List<N> writeClientData(Map<String, String> p) {
        Token t = valid(p.get("ATOKEN"), true);
        if (t == null) {
            return stat("STAT", 403, SESSION_EXPIRED);
        }
        Account other = find("", p.get("EMAIL"));
        if (other != null && other != t.account) {
            return stat("STAT", 150, "Этот e-mail уже используется");
        }
        if (p.containsKey("PASSWD")) {
            if (!t.account.get("password").equals(p.get("OPASSWD"))) {
                return stat("STAT", 150, "Неверный текущий пароль");
            }
            setPassword(t.account, p.get("PASSWD"), t);
        }
        putProfile(t.account, p);
        return stat("STAT", 100, "Данные сохранены");
    }

    private static void putProfile(Account a, Map<String, String> p) {
        for (String key : PROFILE) {
            if (p.containsKey(key)) {
                a.f.put(key, key.equals("MTEL") ? phone(p.get(key)) : trim(p.get(key)));
            }
        }
    }

    // Registration

    private List<N> registrationSms(Map<String, String> p) {
        String cnum = trim(p.get("IV_CNUM"));
        Element card = cards.get(cnum);
        String email = trim(p.get("IV_EMAIL"));
        String phone = phone(p.get("IV_MTEL"));
        if (accounts.containsKey(cnum)) {
            return stat("ET_STATUS", 240, "Карта уже зарегистрирована");
        }
        boolean cardOk = card != null && (empty(p.get("IV_CVC"))
                ? !empty(p.get("IV_RRN")) && trim(p.get("IV_RRN")).equals(card.getAttribute("rrn"))
                : trim(p.get("IV_CVC")).equals(card.getAttribute("code")));
        if (!cardOk) {
            return stat("ET_STATUS", 210, "Неверный номер или код карты");
        }
        if (!email.matches(EMAIL) || find("", email) != null) {
            return stat("ET_STATUS", 150, email.matches(EMAIL) ? "Этот e-mail уже зарегистрирован" : "Неверный e-mail");
        }
        if (!phone.matches("9\\d{9}")) {
            return stat("ET_STATUS", 140, "Неверный номер телефона");
        }
        String code = code(4);
        codes.put("register" + cnum, new Code(code, now() + CODE_TTL, ""));
        log.sms(phone, code);
        return stat("ET_STATUS", 100, "Код отправлен в SMS");
    }

    private List<N> register(Map<String, String> p) {
        String cnum = trim(p.get("CNUM"));
        Element card = cards.get(cnum);
        Code c = codes.get("register" + cnum);
        String email = trim(p.get("EMAIL"));
        if (accounts.containsKey(cnum)) {
            return stat("STAT", 240, "Карта уже зарегистрирована");
        }
        if (card == null || !empty(p.get("PCNUM1")) && !trim(p.get("PCNUM1")).equals(card.getAttribute("code"))) {
            return stat("STAT", 210, "Неверный номер или код карты");
        }
        if (c == null || c.until < now()) {
            return stat("STAT", 160, "Срок действия кода из SMS истёк, запросите новый код");
        }
        if (!c.code.equals(trim(p.get("SMS_CODE")))) {
            return stat("STAT", 160, "Неверный код из SMS");
        }
        if (!email.matches(EMAIL)) {
            return stat("STAT", 110, "Неверный e-mail");
        }
        if (find("", email) != null) {
            return stat("STAT", 150, "Этот e-mail уже зарегистрирован");
        }
        if (trim(p.get("PASSWD")).length() < 8) {
            return stat("STAT", 120, "Пароль должен быть не короче 8 символов");
        }
        LocalDate birth;
        try {
            birth = LocalDate.parse(trim(p.get("BDATE")), SAP_DATE);
        } catch (DateTimeParseException e) {
            return stat("STAT", 115, "Укажите дату рождения");
        }
        if (Period.between(birth, LocalDate.now()).getYears() < 18) {
            return stat("STAT", 116, "Участником программы может стать лицо старше 18 лет");
        }
        Account a = new Account();
        putProfile(a, p);
        a.f.putAll(Map.of("CNUM", cnum, "CSTAT", "E0008", "LBAL", "0.00", "SHCODE", "X", "password", p.get("PASSWD"),
                "verified", "N", "barcode", cnum));
        accounts.put(cnum, a);
        cards.remove(cnum);
        codes.remove("register" + cnum);
        mailCode(a);
        return stat("STAT", 100, "Регистрация завершена");
    }

    // E-mail verification, password restore and change

    private List<N> clientVerify(Map<String, String> p) {
        Account a = find("", p.get("EMAIL"));
        if (a == null) {
            return stat("STAT", 150, "Пользователь с таким e-mail не найден");
        }
        if ("X".equals(p.get("LPASSWD"))) {
            String password = "Pw" + code(6);
            setPassword(a, password, null);
            log.mail(a.get("EMAIL"), password);
            return stat("STAT", 100, "Новый пароль отправлен на e-mail");
        }
        if ("X".equals(p.get("VCODE"))) {
            mailCode(a);
            return stat("STAT", 100, "Код отправлен на e-mail");
        }
        Code c = codes.get("mail" + a.get("CNUM"));
        if (c == null || !c.code.equals(trim(p.get("VCODE")))) {
            return stat("STAT", 150, "Неверный код");
        }
        codes.remove("mail" + a.get("CNUM"));
        a.f.put("verified", "Y");
        return stat("STAT", 100, "E-mail подтверждён");
    }

    private List<N> changePassword(Map<String, String> p) {
        Token t = valid(p.get("IV_ATOKEN"), true);
        if (t == null) {
            return stat("ET_STATUS", 403, SESSION_EXPIRED);
        }
        if (!t.account.get("password").equals(p.get("IV_OLD_PASSWD")) || empty(p.get("IV_PASSWD"))) {
            return stat("ET_STATUS", 150, "Неверный текущий пароль");
        }
        setPassword(t.account, p.get("IV_PASSWD"), t);
        return stat("ET_STATUS", 100, "Пароль изменён");
    }

    /** Voids every token of the account except the caller's session, if any. */
    private static void setPassword(Account a, String password, Token caller) {
        a.f.put("password", password);
        a.gen++;
        if (caller != null) {
            caller.gen = a.gen;
            if (caller.pass != null) {
                caller.pass.gen = a.gen;
            }
        }
    }

    private void mailCode(Account a) {
        String code = code(6);
        codes.put("mail" + a.get("CNUM"), new Code(code, Long.MAX_VALUE, ""));
        log.mail(a.get("EMAIL"), code);
    }

    // Balance, bonuses, card

    private List<N> balance(Map<String, String> p) {
        Account a = session(p.get("ATOKEN"));
        if (a == null) {
            return stat("STAT", 403, SESSION_EXPIRED);
        }
        List<N> reply = stat("STAT", a.is("verified") ? 100 : 130, "OK");
        reply.add(v("LBAL", a.get("LBAL")));
        reply.add(v("LBAL_DESC", a.get("LBAL_DESC")));
        return reply;
    }

    private List<N> expiringSoon(Map<String, String> p) {
        Account a = session(p.get("IV_AUTHTOKEN"));
        if (a == null) {
            return List.of(v("EV_STAT", 102), v("EV_STAT_DESC", SESSION_EXPIRED), v("EV_DATE", ""), v("EV_POINTS", ""));
        }
        if (a.get("expire-points").isEmpty()) {
            return List.of(v("EV_STAT", 100), v("EV_STAT_DESC", "Бонусов, которые скоро сгорят, нет"),
                    v("EV_DATE", ""), v("EV_POINTS", "0.00"));
        }
        LocalDate date = date(a.get("expire-date"));
        return List.of(v("EV_STAT", 100),
                v("EV_STAT_DESC", "До " + SHOWN.format(date) + " сгорит бонусов: " + a.get("expire-points")),
                v("EV_DATE", SAP_DATE.format(date)), v("EV_POINTS", a.get("expire-points")));
    }

    private List<N> electronicCard(Map<String, String> p) {
        Account a = session(p.get("IV_AUTHTOKEN"));
        if (a == null) {
            return evReply(110, SESSION_EXPIRED, "EV_CNUM", "");
        }
        if (!a.get("SHCODE").equals("X")) {
            return evReply(120, "Электронная карта для вашей карты недоступна", "EV_CNUM", "");
        }
        if (!a.get("CSTAT").equals("E0008")) {
            return evReply(130, "Карта заблокирована", "EV_CNUM", "");
        }
        return evReply(100, "Покажите штрих-код кассиру", "EV_CNUM", a.get("barcode"));
    }

    private static List<N> evReply(int code, String desc, String name, String value) {
        return List.of(v("EV_STAT", code), v("EV_STAT_DESC", desc), v(name, value));
    }

    private List<N> cardSms(Map<String, String> p, String kind, String from) {
        Account a = session(p.get("IV_AUTHTOKEN"));
        if (a == null) {
            return stat("ET_STAT", 110, SESSION_EXPIRED);
        }
        if (!a.get("CSTAT").equals(from)) {
            return stat("ET_STAT", 120, a.get("CSTAT").equals("E0010")
                    ? "Карту можно разблокировать только через Горячую линию 8-800-000-00-00"
                    : kind.equals("lock") ? "Карта не активна" : "Карта не заблокирована");
        }
        String code = code(4);
        codes.put(kind + a.get("CNUM"), new Code(code, now() + CODE_TTL, ""));
        log.sms(a.get("MTEL"), code);
        return stat("ET_STAT", 100, "Код отправлен в SMS");
    }

    private List<N> cardStatus(Map<String, String> p, String kind, String from, String to, String done) {
        Account a = session(p.get("IV_AUTHTOKEN"));
        if (a == null) {
            return stat("ET_STAT", 110, SESSION_EXPIRED);
        }
        Code c = codes.get(kind + a.get("CNUM"));
        if (c == null || c.until < now() || !a.get("CSTAT").equals(from)) {
            return stat("ET_STAT", 130, "Срок действия кода истёк, запросите новый код");
        }
        if (!c.code.equals(trim(p.get("IV_CODE")))) {
            return stat("ET_STAT", 120, "Неверный код из SMS");
        }
        codes.remove(kind + a.get("CNUM"));
        a.f.put("CSTAT", to);
        return stat("ET_STAT", 100, done);
    }

    private List<N> baseRate(Map<String, String> p) {
        Account a = session(p.get("ATOKEN"));
        if (a == null) {
            return stat("STAT", 403, SESSION_EXPIRED);
        }
        List<N> reply = stat("STAT", 100, "OK");
        reply.add(v("CNUM", a.get("CNUM")));
        reply.add(table("RATE", rates.stream().map(r -> row(v("STIU", r.getAttribute("stiu")),
                v("BRAND", r.getAttribute("brand")), v("REGULAR", r.getAttribute("regular")))).collect(Collectors.toList())));
        return reply;
    }

    // Order history

    private List<N> transactions(Map<String, String> p) {
        Account a = session(p.get("IV_ATOKEN"));
        if (a == null) {
            return stat("ET_STAT", 403, SESSION_EXPIRED);
        }
        LocalDateTime from = LocalDate.parse(trim(p.get("IV_DATE_FROM")), SAP_DATE).atStartOfDay();
        LocalDateTime to = LocalDate.parse(trim(p.get("IV_DATE_TO")), SAP_DATE).plusDays(1).atStartOfDay();
        List<Element> found = a.transactions.stream().filter(t -> !when(t).isBefore(from) && when(t).isBefore(to))
                .sorted(Comparator.comparing(Store::when)).collect(Collectors.toList());
        if (found.isEmpty()) {
            List<N> reply = stat("ET_STAT", 120, "Операций за период нет");
            reply.add(table("ET_TRANS_TAB", List.of()));
            reply.add(table("ET_TOTAL", List.of()));
            return reply;
        }
        // ACCRUAL, ACCRUAL_AZS, ACCRUAL_PRM, ACCRUAL_DR, REDEEM, REDEEM_AZS, REDEEM_EXP, REDEEM_DR
        double[] total = new double[8];
        List<N> rows = new ArrayList<>();
        for (Element t : found) {
            double points = Double.parseDouble(t.getAttribute("points"));
            boolean receipt = !t.getAttribute("ticket").isEmpty();
            String vid = t.getAttribute("vid");
            if (points >= 0) {
                total[0] += points;
                total[receipt ? 1 : vid.equals("ZMEMORABLE_DATE") ? 3 : 2] += points;
            } else {
                total[4] += points;
                total[receipt ? 5 : vid.equals("EXPR") ? 6 : 7] += points;
            }
            rows.add(row(v("DATE", SAP_TIME.format(when(t))), v("VID", vid), v("VID_DESC", t.getAttribute("desc")),
                    v("POINTS", money(points)), v("SUMMA", money(Double.parseDouble(t.getAttribute("summa")))),
                    v("TICKET", t.getAttribute("ticket"))));
        }
        List<N> reply = stat("ET_STAT", 100, "OK");
        reply.add(table("ET_TRANS_TAB", rows));
        reply.add(table("ET_TOTAL", List.of(row(v("ACCRUAL", money(total[0])), v("ACCRUAL_AZS", money(total[1])),
                v("ACCRUAL_PRM", money(total[2])), v("ACCRUAL_DR", money(total[3])), v("REDEEM", money(total[4])),
                v("REDEEM_AZS", money(total[5])), v("REDEEM_EXP", money(total[6])), v("REDEEM_DR", money(total[7]))))));
        return reply;
    }

    private List<N> transactionDetail(Map<String, String> p) {
        Account a = session(p.get("IV_ATOKEN"));
        if (a == null) {
            return stat("ET_STAT", 403, SESSION_EXPIRED);
        }
        String ticket = trim(p.get("IV_TICKET"));
        Element t = a.transactions.stream().filter(e -> !ticket.isEmpty() && ticket.equals(e.getAttribute("ticket")))
                .findFirst().orElse(null);
        if (t == null || Gateway.children(t).isEmpty()) {
            return stat("ET_STAT", 120, "Детализация чека недоступна");
        }
        double points = Double.parseDouble(t.getAttribute("points"));
        List<N> fuel = new ArrayList<>();
        List<N> goods = new ArrayList<>();
        for (Element line : Gateway.children(t)) {
            N sum = v("SUMMA", money(Double.parseDouble(line.getAttribute("summa"))));
            N bonus = v("BONUS", money(Double.parseDouble(line.getAttribute("bonus"))));
            if (line.getTagName().equals("fuel")) {
                fuel.add(row(v("PROD", line.getAttribute("prod")), sum,
                        v("LITR", money(Double.parseDouble(line.getAttribute("litr")))), bonus));
            } else {
                goods.add(row(sum, bonus));
            }
        }
        List<N> reply = stat("ET_STAT", 100, "OK");
        reply.add(s("ES_HEADER", List.of(v("EV_AZS", t.getAttribute("azs")),
                v("EV_BONUS_TYPE", points >= 0 ? "Начислено бонусов" : "Списано бонусов"), v("EV_BONUS", money(Math.abs(points))),
                v("EV_SUMMA", money(Double.parseDouble(t.getAttribute("summa")))), v("EV_DATE", SAP_DATE.format(when(t))))));
        reply.add(table("ET_FUEL", fuel));
        reply.add(table("ET_GOODS", goods));
        return reply;
    }

    private static LocalDateTime when(Element transaction) {
        return LocalDate.now().minusDays(Long.parseLong(transaction.getAttribute("days")))
                .atTime(LocalTime.parse(transaction.getAttribute("time"), DateTimeFormatter.ofPattern("HHmmss")));
    }

    // Promotions

    private List<N> promotions(Map<String, String> p) {
        Account a = null;
        if (!empty(p.get("ATOKEN")) && (a = session(p.get("ATOKEN"))) == null) {
            return stat("STAT", 403, SESSION_EXPIRED);
        }
        String region = trim(p.get("REGION"));
        List<N> rows = new ArrayList<>();
        for (Element promo : promos) {
            String only = promo.getAttribute("CNUM");
            String promoRegion = promo.getAttribute("region");
            if ((only.isEmpty() || a != null && only.equals(a.get("CNUM")))
                    && (region.isEmpty() || promoRegion.isEmpty() || Integer.parseInt(promoRegion) == Integer.parseInt(region))) {
                rows.add(promoRow(promo));
            }
        }
        List<N> reply = stat("STAT", 100, "OK");
        reply.add(table("PROMO_TAB", rows));
        return reply;
    }

    private List<N> promotion(Map<String, String> p) {
        Element promo = promo(p.get("IV_COMPANY"));
        List<N> reply = stat("ET_STAT", promo == null ? 110 : 100, promo == null ? "Акция не найдена" : "OK");
        reply.add(table("ET_PROMO_TAB", promo == null ? List.of() : List.of(promoRow(promo))));
        return reply;
    }

    private List<N> acknowledge(Map<String, String> p) {
        Account a = null;
        if (!empty(p.get("ATOKEN")) && (a = session(p.get("ATOKEN"))) == null) {
            return stat("STAT", 403, SESSION_EXPIRED);
        }
        if (promo(p.get("PROMO_ID")) == null) {
            return stat("STAT", 110, "Акция не найдена");
        }
        String ack = String.join(" ", a == null ? "-" : a.get("CNUM"), trim(p.get("PROMO_ID")), trim(p.get("CHANNEL")),
                trim(p.get("STATUS")));
        acknowledgements.add(ack);
        log.request("acknowledged: " + ack);
        return stat("STAT", 100, "OK");
    }

    private Element promo(String id) {
        return promos.stream().filter(e -> e.getAttribute("id").equals(trim(id))).findFirst().orElse(null);
    }

    private static N promoRow(Element promo) {
        // Lines of the seed text are sent joined by a literal "\r\n", as the app expects.
        String text = Arrays.stream(promo.getTextContent().trim().split("\\s*\n\\s*")).collect(Collectors.joining("\\r\\n"));
        return row(v("NUM", promo.getAttribute("num")), v("PROMOID", promo.getAttribute("id")),
                v("TYPE", promo.getAttribute("type")), v("STEXT", promo.getAttribute("title")), v("LTEXT", text),
                v("IMGLINK", promo.getAttribute("img")), v("VALIDFROM", SAP_DATE.format(date(promo.getAttribute("from")))),
                v("VALIDTO", SAP_DATE.format(date(promo.getAttribute("to")))), v("BARCODE", promo.getAttribute("barcode")),
                v("BARCODETYPE", promo.getAttribute("barcodetype")));
    }

    // Stations, addresses, feedback, installation

    private List<N> petrolStations(Map<String, String> p) {
        long since = empty(p.get("LREAD")) ? 0 : Long.parseLong(trim(p.get("LREAD")));
        List<N> rows = new ArrayList<>();
        for (Element station : stations) {
            if (Long.parseLong(station.getAttribute("chdat")) <= since) {
                continue;
            }
            Set<String> flags = Set.of(station.getAttribute("flags").split("\\s+"));
            List<N> values = new ArrayList<>();
            String[][] fields = {{"azs_id", "azs"}, {"paddr", "addr"}, {"latitude", "lat"}, {"longitude", "lon"},
                    {"region", "region"}, {"chdat", "chdat"}, {"Status", "status"}, {"ltel", "tel"}, {"ofohours", "break"}};
            for (String[] field : fields) {
                values.add(row(v("NAME", field[0]), v("VALUE", station.getAttribute(field[1]))));
            }
            for (String flag : STATION_FLAGS) {
                values.add(row(v("NAME", flag), v("VALUE", flags.contains(flag) ? "Да" : "Нет")));
            }
            rows.add(row(v("SNUM", station.getAttribute("num")), table("NAMEVAL", values)));
        }
        List<N> reply = stat("STAT", 100, "OK");
        reply.add(table("PETROL_STATIONS", rows));
        return reply;
    }

    /**
     * By zip code (POSTC): the houses and streets with that code and their cities; else the houses
     * of STREETID, the streets of CITYID matching STREETN, or the cities matching CITYN, each in
     * REGIONC when sent.
     */
    private List<N> address(Map<String, String> p) {
        String zip = trim(p.get("POSTC"));
        String regionCode = trim(p.get("REGIONC"));
        String cityId = trim(p.get("CITYID"));
        String streetId = trim(p.get("STREETID"));
        String mode = !zip.isEmpty() ? "zip" : !streetId.isEmpty() ? "house" : p.containsKey("STREETN") ? "street" : "city";
        List<N> cities = new ArrayList<>();
        List<N> streets = new ArrayList<>();
        List<N> houses = new ArrayList<>();
        for (Element region : regions) {
            if (!mode.equals("zip") && !regionCode.isEmpty()
                    && Integer.parseInt(regionCode) != Integer.parseInt(region.getAttribute("id"))) {
                continue;
            }
            for (Element city : Gateway.children(region)) {
                if (mode.equals("city")) {
                    if (lower(city.getAttribute("name")).startsWith(lower(p.get("CITYN")))) {
                        cities.add(cityRow(region, city));
                    }
                    continue;
                }
                if (!mode.equals("zip") && !cityId.isEmpty() && !cityId.equals(city.getAttribute("id"))) {
                    continue;
                }
                boolean cityUsed = false;
                for (Element street : Gateway.children(city)) {
                    boolean streetUsed = zip.equals(street.getAttribute("post"));
                    if (mode.equals("street") && lower(street.getAttribute("name")).contains(lower(p.get("STREETN")))) {
                        streets.add(streetRow(city, street));
                    }
                    for (Element house : Gateway.children(street)) {
                        if (mode.equals("house") ? streetId.equals(street.getAttribute("id")) : zip.equals(house.getAttribute("post"))) {
                            houses.add(row(v("STREETID", street.getAttribute("id")), v("HOUSE", house.getAttribute("num")),
                                    v("BUILD", house.getAttribute("build")), v("HOUSE2", house.getAttribute("house2")),
                                    v("POSTC", house.getAttribute("post"))));
                            streetUsed = true;
                        }
                    }
                    if (mode.equals("zip") && streetUsed) {
                        streets.add(streetRow(city, street));
                        cityUsed = true;
                    }
                }
                if (cityUsed) {
                    cities.add(cityRow(region, city));
                }
            }
        }
        boolean none = cities.isEmpty() && streets.isEmpty() && houses.isEmpty();
        List<N> reply = stat("STAT", none ? 101 : 100, none ? "Адрес не найден" : "OK");
        reply.addAll(List.of(table("CITYTAB", cities), table("STREETTAB", streets), table("HOUSETAB", houses)));
        return reply;
    }

    private static N cityRow(Element region, Element city) {
        return row(v("ID", city.getAttribute("id")), v("NAME", city.getAttribute("name")), v("AREAN", city.getAttribute("area")),
                v("REGIONC", String.format("%02d", Integer.parseInt(region.getAttribute("id")))),
                v("REGIONN", region.getAttribute("title")), v("TYPE", city.getAttribute("type")),
                v("NAMELONG", city.getAttribute("type") + ". " + city.getAttribute("name")));
    }

    private static N streetRow(Element city, Element street) {
        return row(v("ID", street.getAttribute("id")), v("NAME", street.getAttribute("name")),
                v("CITYID", city.getAttribute("id")), v("POSTC", street.getAttribute("post")),
                v("TYPE", street.getAttribute("type")), v("NAMELONG", street.getAttribute("type") + ". " + street.getAttribute("name")));
    }

    private List<N> sendFeedback(Map<String, String> p) {
        if (!empty(p.get("ATOKEN")) && session(p.get("ATOKEN")) == null) {
            return stat("STAT", 403, SESSION_EXPIRED);
        }
        if (empty(p.get("TEXT"))) {
            return stat("STAT", 110, "Введите текст обращения");
        }
        feedback.add(p);
        log.request("feedback: " + p);
        return stat("STAT", 100, "Спасибо! Ваше обращение принято");
    }

    private List<N> installation(Map<String, String> p, String appcid) {
        Map<String, String> connection = connections.get(connected(trim(p.get("REGID"))) ? trim(p.get("REGID")) : appcid);
        for (String key : List.of("PLTFM", "VER", "TMZN")) {
            connection.put(key, trim(p.get(key)));
        }
        return stat("STAT", 100, "OK");
    }

    // Helpers

    private Account find(String cnum, String email) {
        if (!empty(cnum)) {
            return accounts.get(cnum.trim());
        }
        return empty(email) ? null : accounts.values().stream()
                .filter(a -> a.get("EMAIL").equalsIgnoreCase(email.trim())).findFirst().orElse(null);
    }

    private Token issue(Account a, boolean access, Token pass) {
        Token t = new Token(a, access, access ? now() + tokenTtl : Long.MAX_VALUE, pass);
        tokens.put(t.value, t);
        return t;
    }

    /** The token if it is of that kind, not expired and not voided by a password change. */
    private Token valid(String value, boolean access) {
        Token t = value == null ? null : tokens.get(value.trim());
        return t != null && t.access == access && t.gen == t.account.gen && now() < t.until ? t : null;
    }

    private Account session(String accessToken) {
        Token t = valid(accessToken, true);
        return t == null ? null : t.account;
    }

    private String code(int digits) {
        return String.format("%0" + digits + "d", random.nextInt((int) Math.pow(10, digits)));
    }

    /** "+N"/"-N": N days from today; else a SAP date. */
    private static LocalDate date(String value) {
        return value.matches("[+-]\\d+") ? LocalDate.now().plusDays(Long.parseLong(value.replace("+", "")))
                : LocalDate.parse(value, SAP_DATE);
    }

    /** Ten digits without the country code. */
    private static String phone(String value) {
        String digits = trim(value).replaceAll("\\D", "");
        return digits.length() == 11 && (digits.startsWith("7") || digits.startsWith("8")) ? digits.substring(1) : digits;
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    private static String lower(String s) {
        return trim(s).toLowerCase(Locale.ROOT);
    }

    private static String money(double d) {
        return String.format(Locale.ROOT, "%.2f", d);
    }

    private static N v(String name, Object value) {
        return new N(name, value == null ? "" : value.toString(), null);
    }

    private static N s(String name, List<N> kids) {
        return new N(name, null, kids);
    }

    private static N row(N... kids) {
        return s("item", List.of(kids));
    }

    private static N table(String name, List<N> rows) {
        return s(name, rows);
    }

    /** A one-row status table (STAT, ET_STAT, ET_STATUS) in a reply that can be added to. */
    private static List<N> stat(String name, int code, String desc) {
        return new ArrayList<>(List.of(table(name, List.of(row(v("CODE", code), v("DESC", desc))))));
    }
}
