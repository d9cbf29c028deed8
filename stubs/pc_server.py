#!/usr/bin/env python3
"""Stand-in for the zer0-steam PC server (the LAN server that commands the TVs).

The real server is not available here; this stand-in answers the app's calls from a folder of
files the tester fills, and records what the app sends. Python 3 standard library only.

    python3 stubs/pc_server.py --port 8088 --dir /tmp/pc --token abc

  GET  /api/tv-token            {"token": ...} (--token, else <dir>/token.txt, else random)
  POST /api/tv/ping             body logged; reply = <dir>/ping-reply.json (default {}), Date header
  POST /api/tv/<any>            body logged; reply = <dir>/<any>-reply.json (default {})
                                e.g. /api/tv/screenshot?hwid=.. (image/jpeg, saved under posts/)
                                and /api/tv/cams ({"hwid","subnet","cams":[{ip,port,url,server}]})
  POST /api/stock/usb-enroll    body logged; reply = <dir>/usb-enroll-reply.json
                                (default {"ok":true,"grade":--grade,"lot":--lot})
  GET  /<path of a file>        the file under <dir> (media/, html/<id>/, apk-version.txt,
                                zer0steam-tv.apk ...), with Range / If-Range support
  GET  /html/<id>/_manifest.json  the file if present, else {"files":[{"p","size"}]} of html/<id>/
  GET  / and other pages        <dir>/index.html, else a small kiosk page

Posted bodies go to --log (default <dir>/requests.log), one JSON line each; a body that is not
UTF-8 text is saved as <dir>/posts/<n>.bin and the line names that file.
"""
import argparse
import email.utils
import json
import os
import re
import secrets
import sys
import tempfile
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PAGE = b"""<!doctype html><html><head><meta charset="utf-8"><title>zer0-steam stand-in</title></head>
<body style="background:#000;color:#fff;font:24px sans-serif"><h1>zer0-steam</h1>
<p>PC server stand-in kiosk page</p></body></html>"""


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    cfg = None
    lock = threading.Lock()
    seq = [0]

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.address_string(), fmt % args))

    def _send(self, code, body, ctype="application/json", headers=()):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def _local(self, path):
        full = os.path.realpath(os.path.join(self.cfg.dir, path.lstrip("/")))
        root = os.path.realpath(self.cfg.dir)
        return full if full == root or full.startswith(root + os.sep) else None

    def _reply_file(self, name, default):
        f = os.path.join(self.cfg.dir, name)
        if os.path.isfile(f):
            with open(f, "rb") as fh:
                return fh.read()
        return json.dumps(default).encode()

    def _record(self, path, body):
        with self.lock:
            self.seq[0] += 1
            entry = {"t": time.time(), "path": path}
            try:
                entry["body"] = body.decode("utf-8")
            except UnicodeDecodeError:
                pdir = os.path.join(self.cfg.dir, "posts")
                os.makedirs(pdir, exist_ok=True)
                name = os.path.join(pdir, "%d.bin" % self.seq[0])
                with open(name, "wb") as fh:
                    fh.write(body)
                entry["file"] = name
            with open(self.cfg.log, "a", encoding="utf-8") as fh:
                fh.write(json.dumps(entry, ensure_ascii=False) + "\n")

    def do_POST(self):
        path = self.path.split("?", 1)[0]
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if path == "/api/stock/usb-enroll":
            self._record(path, body)
            d = {"ok": True, "grade": self.cfg.grade, "lot": self.cfg.lot}
            return self._send(200, self._reply_file("usb-enroll-reply.json", d))
        if path.startswith("/api/tv/"):
            self._record(path, body)
            name = path[len("/api/tv/"):].strip("/").replace("/", "_") or "tv"
            return self._send(200, self._reply_file(name + "-reply.json", {}))
        self._send(404, b'{"error":"not found"}')

    def do_GET(self):
        path = urllib.parse.unquote(self.path.split("?", 1)[0])
        if path == "/api/tv-token":
            return self._send(200, json.dumps({"token": self.cfg.token}).encode())
        local = self._local(path)
        if local and os.path.isfile(local):
            return self._file(local)
        m = re.match(r"^/html/([^/]+)/_manifest\.json$", path)
        if m and local:
            pdir = os.path.dirname(local)
            if not os.path.isdir(pdir):
                return self._send(404, b'{"error":"no package"}')
            files = []
            for top, _, names in os.walk(pdir):
                for n in sorted(names):
                    f = os.path.join(top, n)
                    files.append({"p": os.path.relpath(f, pdir).replace(os.sep, "/"),
                                  "size": os.path.getsize(f)})
            return self._send(200, json.dumps({"files": files}).encode())
        if path.startswith(("/api/", "/media/", "/html/")) or local is None or "." in path.rsplit("/", 1)[-1]:
            return self._send(404, b'{"error":"not found"}')
        index = os.path.join(self.cfg.dir, "index.html")
        if os.path.isfile(index):
            return self._file(index)
        self._send(200, PAGE, "text/html; charset=utf-8")

    do_HEAD = do_GET

    def _file(self, f):
        st = os.stat(f)
        size = st.st_size
        etag = '"%x-%x"' % (int(st.st_mtime), size)
        ctype = {"html": "text/html; charset=utf-8", "json": "application/json", "txt": "text/plain",
                 "js": "application/javascript", "css": "text/css", "png": "image/png",
                 "jpg": "image/jpeg", "mp4": "video/mp4",
                 "apk": "application/vnd.android.package-archive"}.get(
            f.rsplit(".", 1)[-1].lower(), "application/octet-stream")
        common = [("ETag", etag), ("Accept-Ranges", "bytes"),
                  ("Last-Modified", email.utils.formatdate(st.st_mtime, usegmt=True))]
        rng = self.headers.get("Range")
        if_range = self.headers.get("If-Range")
        m = re.match(r"^bytes=(\d*)-(\d*)$", rng.strip()) if rng else None
        if m and (not if_range or if_range == etag) and (m.group(1) or m.group(2)):
            if m.group(1):
                start = int(m.group(1))
                end = min(int(m.group(2)), size - 1) if m.group(2) else size - 1
            else:
                start, end = max(0, size - int(m.group(2))), size - 1
            if start >= size or start > end:
                return self._send(416, b"", "text/plain", [("Content-Range", "bytes */%d" % size)])
            with open(f, "rb") as fh:
                fh.seek(start)
                data = fh.read(end - start + 1)
            return self._send(206, data, ctype,
                              common + [("Content-Range", "bytes %d-%d/%d" % (start, end, size))])
        with open(f, "rb") as fh:
            self._send(200, fh.read(), ctype, common)


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="zer0-steam PC server stand-in")
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=8088)
    ap.add_argument("--dir", default=None, help="folder of files to serve (default stubs/pc_files or a temp dir)")
    ap.add_argument("--token", default=None, help="token for /api/tv-token (default <dir>/token.txt or random)")
    ap.add_argument("--log", default=None, help="log of posted bodies (default <dir>/requests.log)")
    ap.add_argument("--grade", default="A", help="grade in the default usb-enroll reply")
    ap.add_argument("--lot", default="LOT-1", help="lot in the default usb-enroll reply")
    cfg = ap.parse_args()
    if cfg.dir is None:
        d = os.path.join(here, "pc_files")
        cfg.dir = d if os.path.isdir(d) else tempfile.mkdtemp(prefix="pc_files_")
    os.makedirs(cfg.dir, exist_ok=True)
    if cfg.token is None:
        tf = os.path.join(cfg.dir, "token.txt")
        cfg.token = open(tf).read().strip() if os.path.isfile(tf) else secrets.token_hex(8)
    cfg.log = cfg.log or os.path.join(cfg.dir, "requests.log")
    Handler.cfg = cfg
    srv = ThreadingHTTPServer((cfg.host, cfg.port), Handler)
    srv.daemon_threads = True
    print("pc_server stand-in on http://%s:%d dir=%s log=%s" % (cfg.host, cfg.port, cfg.dir, cfg.log), flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
