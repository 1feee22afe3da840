#!/usr/bin/env python3
"""Stand-in for the party server, which can't be had here: serves only what the app calls.

    python3 stubs/notify_server.py PORT DATA.json

GET /me/notify?after_id=A&chat_after=C[&bell_after=B] and DELETE /me/notify-token, both with the
X-Notify-Token header. DATA.json maps tokens to users and holds each user's events, chat and
bells; it is read afresh on every request. Revoked tokens are kept in memory. Binds 127.0.0.1.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlsplit

revoked = set()


def load():
    with open(sys.argv[2], encoding="utf-8") as f:
        return json.load(f)


def after(entries, cursor):
    """Entries newer than the cursor, oldest first, and the newest id (at least the cursor)."""
    newer = sorted((e for e in entries if e["id"] > cursor), key=lambda e: e["id"])
    return newer, max([cursor] + [e["id"] for e in entries])


class Handler(BaseHTTPRequestHandler):
    def user(self, data):
        token = self.headers.get("X-Notify-Token", "")
        return None if token in revoked else data["tokens"].get(token)

    def answer(self, code, body=None):
        raw = json.dumps(body, ensure_ascii=False).encode() if body is not None else b""
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path != "/me/notify":
            return self.answer(404)
        data = load()
        user = self.user(data)
        if user is None:
            return self.answer(401)
        own = data["users"].get(user, {})
        query = {k: int(v[0]) for k, v in parse_qs(url.query).items()}
        items, last_id = after(own.get("events", []), query.get("after_id", 0))
        chat, last_chat_id = after(own.get("chat", []), query.get("chat_after", 0))
        bell, last_bell_id = after(own.get("bell", []), query.get("bell_after", 0))
        body = {"last_id": last_id, "items": items,
                "last_chat_id": last_chat_id, "chat": chat, "last_bell_id": last_bell_id}
        # bells are sent only to an app that asks for them with its own cursor
        if "bell_after" in query:
            body["bell"] = bell
        self.answer(200, body)

    def do_DELETE(self):
        if self.path != "/me/notify-token":
            return self.answer(404)
        if self.user(load()) is None:
            return self.answer(401)
        revoked.add(self.headers["X-Notify-Token"])
        self.answer(204)


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
