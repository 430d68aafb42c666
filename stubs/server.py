#!/usr/bin/env python3
"""Стенд медиасервера Fenvatec (stand-in): только стандартная библиотека Python, слушает 127.0.0.1.

Запуск: python3 stubs/server.py ПОРТ [versionCode]   (versionCode сборки в /fenvatec.json, по умолчанию 47)

Отвечает как сервер, с которым говорит приложение: страница на /, GET /api/me, POST /api/favorites,
POST /api/preview, GET /fenvatec.json с /fenvatec.apk и /fenvatec-stable.apk, файлы треков в /media/.
Треки лежат в stubs/tracks.json, звук и обложки в stubs/media/. Избранное хранится в памяти.
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "tracks.json"), encoding="utf-8") as f:
    TRACKS = json.load(f)
PORT = int(sys.argv[1])
VERSION = int(sys.argv[2]) if len(sys.argv) > 2 else 47
favorites = []

PAGE = b"""<!doctype html><html><head><meta charset="utf-8"><title>Fenvatec</title></head>
<body><h1>Fenvatec</h1><p>stand-in page</p></body></html>"""


def strings(value):
    """Все строки внутри JSON-значения: по ним preview узнаёт жанры, названные в state."""
    if isinstance(value, str):
        yield value
    elif isinstance(value, dict):
        for v in value.values():
            yield from strings(v)
    elif isinstance(value, list):
        for v in value:
            yield from strings(v)


def preview(req):
    heard = {h.get("id") for h in req.get("history", []) if isinstance(h, dict)}
    named = set(strings(req.get("state")))
    fresh = [t for t in TRACKS if t["id"] not in heard]
    # треки названного в state жанра идут первыми
    fresh.sort(key=lambda t: not named.intersection(t["genres"]))
    out = []
    for t in fresh[: int(req.get("count", 5))]:
        genre = next((g for g in t["genres"] if g in named), t["genres"][0])
        out.append({"track": t, "genre": genre})
    return {"tracks": out}


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, kind="application/json", extra=None):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        for k, v in (extra or {}).items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def json(self, value):
        self.send(200, json.dumps(value, ensure_ascii=False).encode())

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        path = self.path.split("?")[0]
        if path == "/":
            return self.send(200, PAGE, "text/html; charset=utf-8")
        if path == "/api/me":
            return self.json({"account": "stub"})
        if path == "/fenvatec.json":
            return self.json({"versionCode": VERSION, "stable": {"versionCode": VERSION}})
        if path in ("/fenvatec.apk", "/fenvatec-stable.apk"):
            return self.send(200, b"fenvatec build %d" % VERSION, "application/vnd.android.package-archive")
        name = os.path.basename(path)
        file = os.path.join(HERE, "media", name)
        if path.startswith("/media/") and os.path.isfile(file):
            with open(file, "rb") as f:
                data = f.read()
            kind = "audio/wav" if name.endswith(".wav") else "image/png"
            start = 0
            ranged = self.headers.get("Range", "")
            if ranged.startswith("bytes="):
                start = int(ranged[6:].split("-")[0] or 0)
                extra = {"Content-Range": f"bytes {start}-{len(data) - 1}/{len(data)}", "Accept-Ranges": "bytes"}
                return self.send(206, data[start:], kind, extra)
            return self.send(200, data, kind, {"Accept-Ranges": "bytes"})
        self.send(404, b"{}")

    def do_POST(self):
        req = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        path = self.path.split("?")[0]
        if path == "/api/favorites":
            tid = req.get("id")
            if req.get("value") and tid not in favorites:
                favorites.append(tid)
            elif not req.get("value") and tid in favorites:
                favorites.remove(tid)
            return self.json({"favorites": favorites})
        if path == "/api/preview":
            return self.json(preview(req))
        self.send(404, b"{}")

    def log_message(self, fmt, *args):
        sys.stderr.write("stub: " + fmt % args + "\n")


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
