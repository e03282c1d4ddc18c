#!/usr/bin/env python3
"""Stand-in for Tencent Cloud VOD and its COS storage, for development and tests only.

TencentVideoService reaches it as an HTTP proxy (setting vod.proxy=localhost:PORT), so it gets
the SDK's VOD API calls (ApplyUpload, CommitUpload, DescribeMediaInfos, DeleteMedia) and the
COS object uploads (single PUT or multipart). Uploaded media are kept in memory and served
back at http://localhost:PORT/<storage path>. Usage: python3 stubs/vod_stub.py [PORT] (9099).
"""
import hashlib, json, sys, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 9099
BASE = 'http://localhost:%d' % PORT
COVER = b'<svg xmlns="http://www.w3.org/2000/svg" width="160" height="90"/>'
objects = {'/cover.svg': COVER}  # storage path -> bytes
sessions = {}  # VodSessionKey -> storage path
files = {}  # FileId -> storage path
uploads = {}  # multipart UploadId -> {part number: bytes}


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def reply(self, code, body=b'', kind='application/json', headers=()):
        self.send_response(code)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    def body(self):
        return self.rfile.read(int(self.headers.get('Content-Length') or 0))

    def route(self):
        url = urlsplit(self.path)
        if url.hostname and url.hostname.startswith('vod.'):
            return self.vod(json.loads(self.body() or b'{}'))
        if url.hostname and '.cos.' in url.hostname:
            return self.cos('/' + url.path.lstrip('/'), parse_qs(url.query, keep_blank_values=True))
        data = objects.get(url.path)
        if data is None:
            return self.reply(404, b'not found', 'text/plain')
        self.reply(200, data, 'image/svg+xml' if data is COVER else 'video/mp4')

    do_GET = do_HEAD = do_PUT = do_POST = route

    def vod(self, req):
        action = self.headers.get('X-TC-Action')
        out = {}
        if action == 'ApplyUpload':
            key = uuid.uuid4().hex
            sessions[key] = '/%s/%s.%s' % (key, req.get('MediaName') or 'media', req['MediaType'])
            out = {'StorageBucket': 'vodstub-1250000000', 'StorageRegion': 'ap-guangzhou',
                   'VodSessionKey': key, 'MediaStoragePath': sessions[key]}
        elif action == 'CommitUpload':
            path = sessions.pop(req.get('VodSessionKey'), None)
            if path not in objects:
                return self.error('InvalidParameterValue.VodSessionKey', 'no upload for this session')
            file_id = str(uuid.uuid4().int % 10 ** 19)
            files[file_id] = path
            out = {'FileId': file_id, 'MediaUrl': BASE + path, 'CoverUrl': BASE + '/cover.svg'}
        elif action == 'DescribeMediaInfos':
            ids = req.get('FileIds') or []
            out = {'MediaInfoSet': [{'FileId': i, 'BasicInfo': {
                       'Name': files[i].rsplit('/', 1)[-1], 'MediaUrl': BASE + files[i], 'CoverUrl': BASE + '/cover.svg'}}
                       for i in ids if i in files],
                   'NotExistFileIdSet': [i for i in ids if i not in files]}
        elif action == 'DeleteMedia':
            if req.get('FileId') not in files:
                return self.error('ResourceNotFound', 'FileId not found: %s' % req.get('FileId'))
            objects.pop(files.pop(req['FileId']), None)
        else:
            return self.error('InvalidAction', 'unsupported action %s' % action)
        out['RequestId'] = uuid.uuid4().hex
        self.reply(200, json.dumps({'Response': out}).encode())

    def error(self, code, message):
        out = {'Error': {'Code': code, 'Message': message}, 'RequestId': uuid.uuid4().hex}
        self.reply(200, json.dumps({'Response': out}).encode())

    def cos(self, key, query):
        xml = lambda tag, inner='', **items: ('<%s>%s%s</%s>' % (tag, ''.join(
            '<%s>%s</%s>' % (k, v, k) for k, v in items.items()), inner, tag)).encode()
        if self.command == 'PUT' and 'uploadId' in query:
            data = self.body()
            uploads[query['uploadId'][0]][int(query['partNumber'][0])] = data
            return self.reply(200, headers=[('ETag', '"%s"' % hashlib.md5(data).hexdigest())])
        if self.command == 'PUT':
            objects[key] = self.body()
            return self.reply(200, headers=[('ETag', '"%s"' % hashlib.md5(objects[key]).hexdigest())])
        if 'uploads' in query:
            upload_id = uuid.uuid4().hex
            uploads[upload_id] = {}
            return self.reply(200, xml('InitiateMultipartUploadResult', Bucket='vodstub-1250000000',
                                       Key=key.lstrip('/'), UploadId=upload_id), 'application/xml')
        if self.command == 'GET' and 'uploadId' in query:
            parts = uploads[query['uploadId'][0]]
            listed = ''.join('<Part><PartNumber>%d</PartNumber><ETag>"%s"</ETag><Size>%d</Size></Part>'
                             % (n, hashlib.md5(parts[n]).hexdigest(), len(parts[n])) for n in sorted(parts))
            return self.reply(200, xml('ListPartsResult', listed, Bucket='vodstub-1250000000', Key=key.lstrip('/'),
                                       UploadId=query['uploadId'][0], IsTruncated='false'), 'application/xml')
        if 'uploadId' in query:
            self.body()
            parts = uploads.pop(query['uploadId'][0])
            objects[key] = b''.join(parts[n] for n in sorted(parts))
            etag = '"%s-%d"' % (hashlib.md5(b''.join(hashlib.md5(parts[n]).digest() for n in sorted(parts))).hexdigest(), len(parts))
            return self.reply(200, xml('CompleteMultipartUploadResult', Location=BASE + key, Bucket='vodstub-1250000000',
                                       Key=key.lstrip('/'), ETag=etag.replace('"', '&quot;')), 'application/xml')
        self.reply(400, b'unsupported storage call', 'text/plain')


if __name__ == '__main__':
    ThreadingHTTPServer(('localhost', PORT), Handler).serve_forever()
