#!/usr/bin/python3
"""Stand-ins, on this machine, for the outside servers the app talks to (stubs/start runs this).

HTTP on 127.0.0.1:8080 and HTTPS on port 443 (certificate for "localhost" from the stub CA) serve:
  /resolve, /dns-query   DNS over HTTPS, JSON form (name, type) and wire form (POST
                         application/dns-message), both answered by asking the nsd server on :53
  /ip                    "what is my IP": the caller's own address as plain text
  /geo/<ip>              geolocation from geo.json; success false for an unknown address
  /rdap/<kind>/<key>     RDAP for domain, ip and autnum from registry.json; 404 when absent
  /site/...              a web site: a page, /redirect, /missing (404), /error (500), /large (9 MiB)
  /feedback              stores the posted feedback in run/feedback.jsonl, answers 202 with its id
  /speed/__down, __up    speed test: exactly ?bytes=N bytes down; the posted body drained
  /global/measurements   a plain stand-in for the global measurement API: each location's result
                         is computed by pinging the target from this machine
WHOIS on 127.0.0.1:4343 answers from registry.json too.
"""
import ipaddress, json, os, re, socket, socketserver, ssl, subprocess, sys, threading, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

import dns.message, dns.query, dns.rdatatype
from concurrent.futures import ThreadPoolExecutor

HERE = os.path.dirname(os.path.abspath(__file__))
RUN = os.path.join(HERE, "run")
REGISTRY = json.load(open(os.path.join(HERE, "registry.json")))
GEO = json.load(open(os.path.join(HERE, "geo.json")))
MEASUREMENTS = {}


def ask_dns(query):
    """Sends a DNS message to the nsd stand-in, over TCP when the UDP answer is truncated."""
    return dns.query.udp_with_fallback(query, "127.0.0.1", timeout=3)[0]


def find(kind, key):
    """The registry entry for a domain, an IP address or an AS number, or None."""
    if kind == "domain":
        return next((d for d in REGISTRY["domains"] if d["name"] == key.lower().rstrip(".")), None)
    if kind == "ip":
        address = ipaddress.ip_address(key)
        return next((n for n in REGISTRY["networks"] if ipaddress.ip_address(n["start"]) <= address <= ipaddress.ip_address(n["end"])), None)
    number = int(key)
    return next((a for a in REGISTRY["autnums"] if a["start"] <= number <= a["end"]), None)


def rdap(kind, entry):
    entity = {"roles": ["registrar"], "vcardArray": ["vcard", [["version", {}, "text", "4.0"], ["fn", {}, "text", entry["registrar"]]]]}
    data = {"handle": entry["handle"], "entities": [entity], "status": entry.get("status", ["active"])}
    if kind == "domain":
        data.update(objectClassName="domain", ldhName=entry["name"], nameservers=[{"ldhName": n} for n in entry["nameservers"]],
                    events=[{"eventAction": a, "eventDate": d} for a, d in entry["events"]])
    elif kind == "ip":
        data.update(objectClassName="ip network", name=entry["name"], startAddress=entry["start"], endAddress=entry["end"], country=entry["country"])
    else:
        data.update(objectClassName="autnum", name=entry["name"], startAutnum=entry["start"], endAutnum=entry["end"], country=entry["country"])
    return data


def whois(query):
    query = query.strip()
    match = re.fullmatch(r"(?i)AS(\d+)", query)
    try:
        kind, key = ("autnum", match.group(1)) if match else ("ip", str(ipaddress.ip_address(query)))
    except ValueError:
        kind, key = "domain", query
    entry = find(kind, key)
    if entry is None:
        return f"No match for \"{query}\".\n"
    lines = [f"{k}: {v}" for k, v in [("Domain Name" if kind == "domain" else "NetName", entry.get("name", entry["handle"])),
                                       ("Handle", entry["handle"]), ("Registrar", entry["registrar"])]]
    lines += [f"Name Server: {n}" for n in entry.get("nameservers", [])]
    lines += [f"{a.title()} Date: {d}" for a, d in entry.get("events", [])]
    return "\n".join(lines) + "\n"


def ping(target):
    """Pings the target from this machine: (address, min, avg, max, loss) or None."""
    try:
        address = socket.getaddrinfo(target, None)[0][4][0]
    except OSError:
        return None
    out = subprocess.run(["ping", "-n", "-c", "3", "-i", "0.2", "-W", "1", address], capture_output=True, text=True).stdout
    loss = re.search(r"([\d.]+)% packet loss", out)
    stats = re.search(r"= ([\d.]+)/([\d.]+)/([\d.]+)", out)
    if loss is None:
        return None
    values = [float(x) for x in stats.groups()] if stats else [None, None, None]
    return (address, *values, float(loss.group(1)))


def measure(mid, target, locations):
    with ThreadPoolExecutor(len(locations) or 1) as pool:
        outcomes = list(pool.map(lambda _: ping(target), locations))
    results = []
    for location, outcome in zip(locations, outcomes):
        probe = {"city": location.get("city", ""), "country": location.get("country", ""), "network": "Stub probe network"}
        if outcome is None:
            results.append({"probe": probe, "result": {"status": "failed", "resolvedAddress": ""}})
        else:
            address, low, avg, high, loss = outcome
            results.append({"probe": probe, "result": {"status": "finished", "resolvedAddress": address,
                                                       "stats": {"min": low, "avg": avg, "max": high, "loss": loss}}})
    failed = all(r["result"]["status"] == "failed" for r in results)
    MEASUREMENTS[mid].update(status="failed" if failed else "finished", results=results)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def send(self, code, body=b"", kind="application/json", headers=()):
        if isinstance(body, (dict, list)):
            body = json.dumps(body).encode()
        elif isinstance(body, str):
            body = body.encode()
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        path = url.path
        if path in ("/resolve", "/dns-query"):
            try:
                answer = ask_dns(dns.message.make_query(query["name"], query.get("type", "A")))
            except (KeyError, dns.exception.DNSException, ValueError):
                return self.send(400, {"Status": 1})
            records = [{"name": r.name.to_text(), "type": r.rdtype, "TTL": r.ttl, "data": d.to_text()} for r in answer.answer for d in r]
            return self.send(200, {"Status": answer.rcode(), "TC": False, "Answer": records}, "application/dns-json")
        if path == "/ip":
            return self.send(200, self.client_address[0].removeprefix("::ffff:"), "text/plain")
        if path.startswith("/geo/"):
            ip = path[5:]
            entry = GEO.get(ip)
            return self.send(200, {"ip": ip, "success": True, **entry} if entry else {"ip": ip, "success": False, "message": "Not found"})
        match = re.fullmatch(r"/rdap/(domain|ip|autnum)/([^/]+)", path)
        if match:
            try:
                entry = find(*match.groups())
            except ValueError:
                entry = None
            if entry is None or entry.get("rdap") is False:
                return self.send(404, {"errorCode": 404, "title": "Not Found"}, "application/rdap+json")
            return self.send(200, rdap(match.group(1), entry), "application/rdap+json")
        if path == "/site/":
            return self.send(200, "<!doctype html><title>Stub site</title><p>The stub web site is up.</p>", "text/html; charset=utf-8")
        if path == "/site/redirect":
            return self.send(302, "", "text/plain", [("Location", "/site/")])
        if path == "/site/missing":
            return self.send(404, "Not found", "text/plain")
        if path == "/site/error":
            return self.send(500, "Internal server error", "text/plain")
        if path == "/site/large":
            size = 9 * 1024 * 1024
            self.send_response(200)
            self.send_header("Content-Type", "application/octet-stream")
            self.send_header("Content-Length", str(size))
            self.end_headers()
            if self.command != "HEAD":
                chunk = b"x" * 65536
                for _ in range(size // len(chunk)):
                    try:
                        self.wfile.write(chunk)
                    except OSError:
                        break
            return
        if path == "/speed/__down":
            size = int(query.get("bytes", "0"))
            self.send_response(200)
            self.send_header("Content-Type", "application/octet-stream")
            self.send_header("Content-Length", str(size))
            self.end_headers()
            chunk = b"\0" * 65536
            while size > 0:
                self.wfile.write(chunk[:min(size, len(chunk))])
                size -= len(chunk)
            return
        match = re.fullmatch(r"/global/measurements/([^/]+)", path)
        if match:
            record = MEASUREMENTS.get(match.group(1))
            if record is None:
                return self.send(404, {"error": {"type": "not_found"}})
            record["polls"] += 1
            # The first poll always sees the measurement still running.
            status = "in-progress" if record["polls"] == 1 or record["status"] == "in-progress" else record["status"]
            results = record["results"] if status != "in-progress" else [
                {"probe": {"city": l.get("city", ""), "country": l.get("country", ""), "network": "Stub probe network"},
                 "result": {"status": "in-progress"}} for l in record["locations"]]
            return self.send(200, {"id": match.group(1), "status": status, "results": results})
        self.send(404, "Not found", "text/plain")

    def do_POST(self):
        path = urlparse(self.path).path
        data = self.body()
        if path == "/dns-query" and self.headers.get("Content-Type") == "application/dns-message":
            try:
                answer = ask_dns(dns.message.from_wire(data))
            except dns.exception.DNSException:
                return self.send(400, "Bad DNS message", "text/plain")
            return self.send(200, answer.to_wire(), "application/dns-message")
        if path == "/feedback":
            try:
                payload = json.loads(data)
            except ValueError:
                return self.send(400, {"error": "invalid JSON"})
            with open(os.path.join(RUN, "feedback.jsonl"), "a") as out:
                out.write(json.dumps(payload) + "\n")
            return self.send(202, {"id": payload.get("id")})
        if path == "/speed/__up":
            return self.send(200, "ok", "text/plain")
        if path == "/global/measurements":
            request = json.loads(data)
            mid = uuid.uuid4().hex[:16]
            MEASUREMENTS[mid] = {"status": "in-progress", "results": [], "polls": 0, "locations": request.get("locations", [])}
            threading.Thread(target=measure, args=(mid, request["target"], MEASUREMENTS[mid]["locations"]), daemon=True).start()
            return self.send(202, {"id": mid, "probesCount": len(MEASUREMENTS[mid]["locations"])})
        if path == "/site/":
            return self.send(200, "posted", "text/plain")
        self.send(404, "Not found", "text/plain")


class DualStackServer(ThreadingHTTPServer):
    address_family = socket.AF_INET6
    daemon_threads = True

    def server_bind(self):
        self.socket.setsockopt(socket.IPPROTO_IPV6, socket.IPV6_V6ONLY, 0)
        super().server_bind()


class WhoisHandler(socketserver.StreamRequestHandler):
    def handle(self):
        self.wfile.write(whois(self.rfile.readline(256).decode("ascii", "replace")).encode())


def main():
    plain = ThreadingHTTPServer(("127.0.0.1", 8080), Handler)
    plain.daemon_threads = True
    secure = DualStackServer(("::", 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(RUN, "server-chain.pem"), os.path.join(RUN, "server.key"))
    secure.socket = context.wrap_socket(secure.socket, server_side=True)
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    whois_server = socketserver.ThreadingTCPServer(("127.0.0.1", 4343), WhoisHandler)
    for server in (plain, secure, whois_server):
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print("stubs: serving", flush=True)
    threading.Event().wait()


if __name__ == "__main__":
    main()
