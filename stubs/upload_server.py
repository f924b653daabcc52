#!/usr/bin/env python3
"""Stand-in for the upload server that UploadService talks to, on 127.0.0.1; not the real one.
Usage: python3 stubs/upload_server.py PORT DIR. Completed uploads are written into DIR.
Sign-in is not rebuilt: any cookie or none is accepted."""
import json, os, re, sys, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

uploads = {}  # uid -> {"name", "size", "data"}


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, obj):
        body = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length", 0)))

    def log_message(self, *args):
        pass

    def route(self):
        url = urlsplit(self.path)
        print(self.command, url.path, "cookie" if "Cookie" in self.headers else "no cookie", flush=True)
        m = re.fullmatch(r"/api/uploads(?:/([^/]+)(/complete)?)?", url.path)
        if not m:
            return self.answer(404, {"error": "no such path"})
        uid, complete = m.groups()
        if uid is None and self.command == "POST":
            req = json.loads(self.body())
            uid = uuid.uuid4().hex
            uploads[uid] = {"name": req["name"], "size": int(req["size"]), "data": bytearray()}
            return self.answer(200, {"uid": uid})
        up = uploads.get(uid)
        if up is None:
            return self.answer(404, {"error": "unknown uid"})
        data = up["data"]
        if complete and self.command == "POST":
            if len(data) != up["size"]:
                return self.answer(409, {"error": "incomplete", "offset": len(data)})
            with open(os.path.join(sys.argv[2], os.path.basename(up["name"])), "wb") as f:
                f.write(data)
            return self.answer(200, {"project": uuid.uuid4().hex})
        if not complete and self.command == "GET":
            return self.answer(200, {"offset": len(data)})
        if not complete and self.command == "PUT":
            offset = int(parse_qs(url.query)["offset"][0])
            if offset > len(data):
                return self.answer(409, {"error": "offset past bytes held", "offset": len(data)})
            chunk = self.body()
            data[offset:offset + len(chunk)] = chunk
            return self.answer(200, {"offset": len(data)})
        self.answer(405, {"error": "method not allowed"})

    do_GET = do_POST = do_PUT = route


if __name__ == "__main__":
    os.makedirs(sys.argv[2], exist_ok=True)
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
