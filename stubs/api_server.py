#!/usr/bin/env python3
"""A stand-in for the app's company server, which cannot be had here.

It answers the app's JSON POST calls on this machine from the seed data in seed.json beside it:
passwords are checked against stored MD5s, sign-in issues a session token that every other call
must carry, and uploaded collections are kept (in memory, for as long as it runs) and seen in the
report, the unreturned list, the dashboard and the documents' cleared amounts.

    python3 stubs/api_server.py [--port 8765]
"""
import argparse
import datetime
import json
import os
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

SESSION_SECONDS = 12 * 3600
SEED = os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json")


def money(value):
    return "%.2f" % float(value)


class Store:
    """The companies of seed.json with their years and dates made absolute, plus the sessions."""

    def __init__(self, path):
        with open(path, encoding="utf-8") as f:
            self.companies = json.load(f)["companies"]
        today = datetime.date.today()
        self.lock = threading.Lock()
        self.sessions = {}
        self.next_no = 1
        for company in self.companies.values():
            company["gl_start_year"] = str(today.year + company.pop("gl_start_year_offset"))
            for doc in company["documents"]:
                doc["year"] = str(today.year + doc.pop("year_offset"))
                doc["date"] = "%s-%s" % (doc["year"], doc["date"])
            for collection in company["collections"]:
                date = (today - datetime.timedelta(days=collection.pop("days_ago"))).isoformat()
                collection["document_date"] = date
                collection["payment_data"]["document_date"] = date
                self.next_no += 1

    def user(self, company, user_id):
        return next(u for u in self.companies[company]["users"] if u["user_id"] == user_id)

    def customer_name(self, company, code):
        return next((c["name"] for c in self.companies[company]["customers"] if c["code"] == code), "")

    def login(self, body):
        company = self.companies.get(body.get("company", ""))
        if company is None:
            return {"status": "NO", "message": "Company not found", "user_id": "", "session_token": ""}
        user = next((u for u in company["users"] if u["username"] == body.get("username", "")), None)
        if user is None or user["password_md5"] != body.get("password", "").lower():
            return {"status": "NO", "message": "Invalid user name or password", "user_id": "", "session_token": ""}
        token = secrets.token_hex(16)
        with self.lock:
            self.sessions[token] = (body["company"], user["user_id"], time.time() + SESSION_SECONDS)
        return {"status": "YES", "message": "Welcome %s" % user["full_name"], "user_id": user["user_id"], "session_token": token}

    def session_ok(self, body):
        entry = self.sessions.get(body.get("session_token", ""))
        return entry is not None and entry[0] == body.get("company") and entry[1] == body.get("user_id") \
            and entry[2] > time.time()

    # The calls that need a session; each gets the company's record and the request.

    def profile(self, company, body):
        user = self.user(body["company"], body["user_id"])
        return {"profile": {"full_name": user["full_name"], "email": user["email"], "image": user["image"]}}

    def general_profile(self, company, body):
        return {"general_profile": {
            "company_detail": {"name": company["name"], "registration_no": company["registration_no"],
                               "gl_start_year": company["gl_start_year"]},
            "payment_mode": company["payment_mode"], "bank": company["bank"]}}

    def dashboard(self, company, body):
        user = self.user(body["company"], body["user_id"])
        month = datetime.date.today().strftime("%Y-%m")
        mine = [c for c in company["collections"] if c["collector"] == user["user_id"]]
        collected = sum(float(c["payment_amount"]) for c in mine if c["document_date"].startswith(month))
        unreturned = sum(float(c["payment_amount"]) for c in mine if not c["returned"])
        return {"dashboard": {
            "collector_target": {"current_period": datetime.date.today().strftime("%B %Y"),
                                 "total_collected": money(collected), "total_amount": money(user["monthly_target"])},
            "total_unreturn_payment": money(unreturned)}}

    def list_customers_v2(self, company, body):
        args = body.get("args", "").lower()
        groups = {}
        for customer in company["customers"]:
            if args in customer["code"].lower() or args in customer["name"].lower():
                group = groups.setdefault(customer["group"], {
                    "name": self.customer_name(body["company"], customer["group"]), "list": {}})
                group["list"][customer["code"]] = {"customer_code": customer["code"], "customer_name": customer["name"]}
        return {"customer_list": groups}

    def list_payment_item(self, company, body):
        year = body.get("year", "")
        codes = set(body.get("customer_list", []))
        items = []
        for doc in company["documents"]:
            in_year = doc["year"] < company["gl_start_year"] if year == "history" else doc["year"] == year
            amount = float(doc["debit"] if doc["type"] == "DEBIT" else doc["credit"])
            balance = amount - float(doc["cleared"])
            if in_year and doc["gl_code"] in codes and balance > 0:
                items.append({"type": doc["type"], "year": doc["year"], "id": doc["id"], "gl_code": doc["gl_code"],
                              "date": doc["date"], "document_no": doc["document_no"],
                              "reference_no": doc["reference_no"], "description": doc["description"],
                              "debit": money(doc["debit"]), "credit": money(doc["credit"]),
                              "cleared": money(doc["cleared"]), "to_pay": money(balance)})
        return {"payment_item_list": items}

    def upload_collection_payment(self, company, body):
        data = body.get("upload_data", {}).get("payment_data", {})
        if not data.get("ledger_selection") or not data.get("payment_mode"):
            return {"payment_status": {"status": "NO", "message": "Nothing to upload: documents and payments are required",
                                       "document_no": ""}}
        with self.lock:
            document_no = "OR-%04d" % self.next_no
            self.next_no += 1
            for line in data["ledger_selection"]:
                if line.get("is_addhoc") == "YES":
                    continue
                for doc in company["documents"]:
                    if doc["year"] == line["year"] and doc["id"] == line["id"]:
                        doc["cleared"] = money(float(doc["cleared"]) + float(line["to_pay"]))
            company["collections"].append({
                "document_no": document_no, "document_date": data["document_date"],
                "customer_gl_code": data["customer_gl_code"], "collector": body["user_id"], "returned": False,
                "payment_amount": money(data["payment_amount"]), "payment_data": data,
                "device_id": body.get("device_id", ""), "latitude": body["upload_data"].get("latitude", ""),
                "longitude": body["upload_data"].get("longitude", "")})
        return {"payment_status": {"status": "YES", "message": "Collection uploaded", "document_no": document_no}}

    def collection_rows(self, company, body, keep):
        rows = []
        for c in company["collections"]:
            if c["collector"] == body["user_id"] and keep(c):
                rows.append({"document_no": c["document_no"], "document_date": c["document_date"],
                             "customer_gl_code": c["customer_gl_code"],
                             "customer_name": self.customer_name(body["company"], c["customer_gl_code"]),
                             "payment_amount": c["payment_amount"], "payment_data": c["payment_data"]})
        return {"collection_list": rows}

    def list_collection_payment(self, company, body):
        args = body.get("args", "").lower()
        return self.collection_rows(company, body, lambda c: c["document_date"] == body.get("collection_date") and (
            args in c["document_no"].lower() or args in c["customer_gl_code"].lower()
            or args in self.customer_name(body["company"], c["customer_gl_code"]).lower()))

    def list_unreturn_collection_payment(self, company, body):
        return self.collection_rows(company, body, lambda c: not c["returned"])


SESSION_CALLS = {"profile", "general_profile", "dashboard", "list_customers_v2", "list_payment_item",
                 "upload_collection_payment", "list_collection_payment", "list_unreturn_collection_payment"}


def make_handler(store):
    class Handler(BaseHTTPRequestHandler):
        def do_POST(self):
            length = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(length) if length else b""
            try:
                body = json.loads(raw or b"{}")
            except ValueError:
                body = {}
            name = os.path.basename(self.path).split("?")[0]
            name = name[:-4] if name.endswith(".php") else name
            if name == "company":
                answer = {"company": list(store.companies)}
            elif name == "login":
                answer = {"login": store.login(body)}
            elif name in SESSION_CALLS:
                if not store.session_ok(body):
                    answer = {"session": {"status": "NO", "message": "Session expired, please sign in again"}}
                else:
                    answer = {"session": {"status": "YES", "message": ""}}
                    answer.update(getattr(store, name)(store.companies[body["company"]], body))
            else:
                self.send_error(404)
                return
            data = json.dumps(answer).encode("utf-8")
            self.send_response(200)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def log_message(self, fmt, *args):
            pass

    return Handler


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    port = parser.parse_args().port
    server = ThreadingHTTPServer(("127.0.0.1", port), make_handler(Store(SEED)))
    print("company server stand-in on http://127.0.0.1:%d/" % port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
