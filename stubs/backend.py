"""Stand-in for the app's PHP backend, which can't be had.

Serves https://<the app's hosts>/backend/<name>.php on 127.0.0.1:443 (stubs/hosts maps the names here), keeps its
store in sqlite and answers JSON computed from what was stored.
Run: python3 stubs/backend.py [--db FILE] [--data FILE] [--cert PEM] [--key PEM]
stubs/data.json holds the operator's data (sales times, R mode, winning numbers); it is re-read on each request.
"""
import argparse, datetime, json, os, re, sqlite3, ssl, tempfile, threading
from contextlib import closing
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

ITEMS = " FROM vouchers v JOIN voucher_items i ON i.voucher_id=v.id"
HERE = os.path.dirname(os.path.abspath(__file__))
SCHEMA = """
CREATE TABLE IF NOT EXISTS users(id INTEGER PRIMARY KEY, username TEXT UNIQUE, password TEXT, commission INTEGER,
  compensation INTEGER, number_brake INTEGER, is_active INTEGER);
CREATE TABLE IF NOT EXISTS sub_users(id INTEGER PRIMARY KEY, parent_user_id INTEGER, username TEXT,
  commission_rate INTEGER, is_active INTEGER DEFAULT 1);
CREATE TABLE IF NOT EXISTS vouchers(id INTEGER PRIMARY KEY, voucher_no INTEGER, sub_user_id INTEGER,
  parent_user_id INTEGER, date TEXT, session_id INTEGER, session_name TEXT, total_amount INTEGER);
CREATE TABLE IF NOT EXISTS voucher_items(id INTEGER PRIMARY KEY, voucher_id INTEGER, number TEXT, amount INTEGER);
CREATE TABLE IF NOT EXISTS closed_numbers(date TEXT, session_id INTEGER, number TEXT,
  PRIMARY KEY(date, session_id, number));
CREATE TABLE IF NOT EXISTS brakes(date TEXT, session_id INTEGER, brake_limit INTEGER, is_on_mode INTEGER,
  PRIMARY KEY(date, session_id));
"""
args = None
lock = threading.Lock()


class Refused(Exception):
    """A request refused with a message: {"status": "error", "message": ...}."""


class Params(dict):
    """The request's fields; s() and i() refuse a missing field or a bad number."""

    def s(self, name, default=None):
        v = self.get(name, default)
        if v is None:
            raise Refused("missing field: " + name)
        return v

    def i(self, name, default=None):
        try:
            return int(self.s(name, default))
        except ValueError:
            raise Refused("not a number: " + name)

    def name(self):
        v = self.s("username").strip()
        if not v:
            raise Refused("username is required")
        return v


def data():
    with open(args.data, encoding="utf-8") as f:
        return json.load(f)


def rows(db, sql, *a):
    return [dict(r) for r in db.execute(sql, a)]


def where(p, prefix=""):
    """SQL conditions for the optional date and session_id params that were given."""
    given = [n for n in ("date", "session_id") if p.get(n)]
    return "".join(" AND %s%s=?" % (prefix, n) for n in given), [p.i(n) if n == "session_id" else p[n] for n in given]


def parse_items(p):
    try:
        return [(str(it["number"]), int(it["amount"])) for it in json.loads(p.s("items"))]
    except (ValueError, TypeError, KeyError):
        raise Refused("items is not a JSON list of {number, amount}")


def insert_items(db, voucher_id, items):
    db.executemany("INSERT INTO voucher_items(voucher_id, number, amount) VALUES(?,?,?)",
                   [(voucher_id, n, a) for n, a in items])


def check_open(db, date, session_id, items):
    closed = sorted({n for n, _ in items if db.execute(
        "SELECT 1 FROM closed_numbers WHERE date=? AND session_id=? AND number=?", (date, session_id, n)).fetchone()})
    if closed:
        raise Refused("Closed number(s): " + ", ".join(closed))


def get_next_user_id(db, p):
    return {"next_id": db.execute("SELECT COALESCE(MAX(id), 0) + 1 FROM users").fetchone()[0]}


def save_user(db, p, uid=None):
    vals = (p.name(), p.get("password", ""), p.i("commission"), p.i("compensation"), p.i("number_brake", "0"),
            p.i("is_active", "1"))
    if db.execute("SELECT 1 FROM users WHERE username=? AND id IS NOT ?", (vals[0], uid)).fetchone():
        raise Refused("Username already exists")
    if uid is None:
        if not vals[1]:
            raise Refused("password is required")
        return {"id": db.execute("INSERT INTO users(username, password, commission, compensation, number_brake,"
                                 " is_active) VALUES(?,?,?,?,?,?)", vals).lastrowid}
    # An empty password keeps the old one.
    if not db.execute("UPDATE users SET username=?, password=COALESCE(NULLIF(?, ''), password), commission=?,"
                      " compensation=?, number_brake=?, is_active=? WHERE id=?", vals + (uid,)).rowcount:
        raise Refused("No such user")
    return {}


def get_users(db, p):
    return {"data": [{**u, "is_active": bool(u["is_active"])} for u in rows(db, "SELECT * FROM users ORDER BY id")]}


def add_user(db, p):
    return save_user(db, p)


def update_user(db, p):
    return save_user(db, p, p.i("id"))


def get_sub_users(db, p):
    cond, vals = where(p, "v.")
    subs = rows(db, "SELECT * FROM sub_users WHERE parent_user_id=? ORDER BY id", p.i("parent_user_id"))
    for n, u in enumerate(subs, 1):
        total = db.execute("SELECT COALESCE(SUM(i.amount), 0)" + ITEMS + " WHERE v.sub_user_id=?" + cond,
                           [u["id"]] + vals).fetchone()[0]
        commission = int(total * u["commission_rate"] / 100)
        u.update(display_id=n, total_sales=total, commission_amount=commission, net_amount=total - commission)
    return {"data": subs}


def add_sub_user(db, p):
    cur = db.execute("INSERT INTO sub_users(parent_user_id, username, commission_rate) VALUES(?,?,?)",
                     (p.i("parent_user_id"), p.name(), p.i("commission_rate")))
    return {"id": cur.lastrowid}


def update_sub_user(db, p):
    if not db.execute("UPDATE sub_users SET username=?, commission_rate=? WHERE id=?",
                      (p.name(), p.i("commission_rate"), p.i("id"))).rowcount:
        raise Refused("No such sub-user")
    return {}


def delete_sub_user(db, p):
    sid = p.i("id")
    if not db.execute("DELETE FROM sub_users WHERE id=?", (sid,)).rowcount:
        raise Refused("No such sub-user")
    db.execute("DELETE FROM voucher_items WHERE voucher_id IN (SELECT id FROM vouchers WHERE sub_user_id=?)", (sid,))
    db.execute("DELETE FROM vouchers WHERE sub_user_id=?", (sid,))
    return {}


def get_r_mode(db, p):
    return {"is_full_r": bool(data().get("is_full_r", True))}


def add_voucher(db, p):
    items, today, session = parse_items(p), datetime.date.today().isoformat(), p.i("session_id", "0")
    check_open(db, today, session, items)
    no = db.execute("SELECT COALESCE(MAX(voucher_no), 0) + 1 FROM vouchers WHERE date=?", (today,)).fetchone()[0]
    cur = db.execute("INSERT INTO vouchers(voucher_no, sub_user_id, parent_user_id, date, session_id, session_name,"
                     " total_amount) VALUES(?,?,?,?,?,?,?)",
                     (no, p.i("sub_user_id"), p.i("parent_user_id", "0"), today, session, p.get("session_name", ""),
                      p.i("total_amount", str(sum(a for _, a in items)))))
    insert_items(db, cur.lastrowid, items)
    return {"voucher_no": no, "id": cur.lastrowid}


def add_voucher_items(db, p):
    vid, items = p.i("voucher_id"), parse_items(p)
    v = db.execute("SELECT date, session_id FROM vouchers WHERE id=?", (vid,)).fetchone()
    if not v:
        raise Refused("No such voucher")
    check_open(db, v[0], v[1], items)
    insert_items(db, vid, items)
    db.execute("UPDATE vouchers SET total_amount=total_amount+? WHERE id=?", (sum(a for _, a in items), vid))
    return {}


def get_sub_user_numbers(db, p):
    cond, vals = where(p, "v.")
    return {"data": rows(db, "SELECT i.number, SUM(i.amount) AS amount" + ITEMS + " WHERE v.sub_user_id=?" + cond +
                         " GROUP BY i.number ORDER BY i.number", p.i("sub_user_id"), *vals)}


def get_sub_user_vouchers(db, p):
    cond, vals = where(p)
    vs = rows(db, "SELECT id, voucher_no, date, session_id, session_name, total_amount FROM vouchers"
                  " WHERE sub_user_id=?" + cond + " ORDER BY id", p.i("sub_user_id"), *vals)
    for v in vs:
        v["items"] = rows(db, "SELECT number, amount FROM voucher_items WHERE voucher_id=? ORDER BY id", v["id"])
    return {"data": vs}


def get_closed_numbers(db, p):
    key = (p.s("date"), p.i("session_id"))
    b = db.execute("SELECT brake_limit, is_on_mode FROM brakes WHERE date=? AND session_id=?", key).fetchone()
    return {"data": rows(db, "SELECT number FROM closed_numbers WHERE date=? AND session_id=? ORDER BY number", *key),
            "global_brake": b[0] if b else 0, "is_on_mode": bool(b[1]) if b else True}


def add_closed_number(db, p):
    key = (p.s("date"), p.i("session_id"), p.s("number"))
    if p.i("is_closed", "1"):
        db.execute("INSERT OR IGNORE INTO closed_numbers(date, session_id, number) VALUES(?,?,?)", key)
    else:
        db.execute("DELETE FROM closed_numbers WHERE date=? AND session_id=? AND number=?", key)
    return {}


def delete_closed_number(db, p):
    return add_closed_number(db, Params(p, is_closed="0"))


def save_global_brake(db, p):
    db.execute("INSERT OR REPLACE INTO brakes(date, session_id, brake_limit, is_on_mode) VALUES(?,?,?,?)",
               (p.s("date"), p.i("session_id"), p.i("brake_limit"), 1 if p.i("is_on_mode", "1") else 0))
    return {}


def get_admin_aggregated_numbers(db, p):
    return {"data": rows(db, "SELECT i.number, SUM(i.amount) AS amount" + ITEMS + " WHERE v.date=? AND v.session_id=?"
                         " GROUP BY i.number ORDER BY i.number", p.s("date"), p.i("session_id"))}


def get_sales_times(db, p):
    return {"data": data().get("sales_times", [])}


def get_winning_number(db, p):
    date, session = p.s("date"), p.i("session_id")
    return {"winning_number": next((str(w["number"]) for w in data().get("winning_numbers", [])
                                    if w["date"] == date and int(w["session_id"]) == session), "")}


HANDLERS = {f.__name__: f for f in [
    get_next_user_id, get_users, add_user, update_user, get_sub_users, add_sub_user, update_sub_user, delete_sub_user,
    get_r_mode, add_voucher, add_voucher_items, get_sub_user_numbers, get_sub_user_vouchers, get_closed_numbers,
    add_closed_number, delete_closed_number, save_global_brake, get_admin_aggregated_numbers, get_sales_times,
    get_winning_number]}


class Handler(BaseHTTPRequestHandler):
    def handle_request(self, body=""):
        url = urlsplit(self.path)
        m = re.fullmatch(r"/backend/(\w+)\.php", url.path)
        p = Params((k, v[0]) for k, v in {**parse_qs(url.query, True), **parse_qs(body, True)}.items())
        code, reply = 404, {"status": "error", "message": "Unknown endpoint: " + url.path}
        if m and m[1] in HANDLERS:
            code = 200
            try:
                with lock, closing(sqlite3.connect(args.db)) as db, db:
                    db.row_factory = sqlite3.Row
                    reply = {"status": "success", **HANDLERS[m[1]](db, p)}
            except Refused as e:
                reply = {"status": "error", "message": str(e)}
            except Exception as e:
                code, reply = 500, {"status": "error", "message": repr(e)}
        out = json.dumps(reply).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    def do_GET(self):
        self.handle_request()

    def do_POST(self):
        self.handle_request(self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8"))

    def log_message(self, *a):
        pass


def main():
    global args
    ap = argparse.ArgumentParser(description="Stand-in for the app's PHP backend")
    ap.add_argument("--db", default=os.path.join(tempfile.gettempdir(), "two_d_admin_backend.db"))
    ap.add_argument("--data", default=os.path.join(HERE, "data.json"))
    ap.add_argument("--cert", default=os.path.join(HERE, "..", "target", "tls", "cert.pem"))
    ap.add_argument("--key", default=os.path.join(HERE, "..", "target", "tls", "key.pem"))
    args = ap.parse_args()
    db = sqlite3.connect(args.db)
    db.executescript(SCHEMA)
    db.close()
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(args.cert, args.key)
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    server.socket = ctx.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    server.serve_forever()


if __name__ == "__main__":
    main()
