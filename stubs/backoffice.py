#!/usr/bin/env python3
"""Stand-in for the back office server (the real one is not available): serves the files that goKDS
downloads from stubs/backoffice (config files under /data, the APK folder /data/goKDS_apk), answers
HEAD with Last-Modified, and takes the crash report POST to /service.ashx?action=saveDeviceLog,
printing the fields it gets. Usage: python3 stubs/backoffice.py [PORT] (default 8080, on 127.0.0.1)."""
import functools, http.server, os, sys, urllib.parse


class BackOffice(http.server.SimpleHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0))).decode('utf-8', 'replace')
        if self.path.startswith('/service.ashx') and 'action=saveDeviceLog' in self.path:
            print('saveDeviceLog:', flush=True)
            for key, values in urllib.parse.parse_qs(body, keep_blank_values=True).items():
                print('  %s = %s' % (key, values[0]), flush=True)
            self.send_response(200)
        else:
            self.send_response(404)
        self.send_header('Content-Length', '0')
        self.end_headers()


port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
root = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'backoffice')
server = http.server.ThreadingHTTPServer(('127.0.0.1', port), functools.partial(BackOffice, directory=root))
print('back office on http://127.0.0.1:%d serving %s' % (port, root), flush=True)
server.serve_forever()
