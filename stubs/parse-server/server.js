'use strict';
// Stands in for the app's Parse back end and its push server (both the maker's, which cannot be had):
// the npm package parse-server on PostgreSQL, files on disk, HTTP and HTTPS on 127.0.0.1, with the
// cloud code in cloud/main.js. Started by start.sh.
const fs = require('fs');
const path = require('path');
const http = require('http');
const https = require('https');
const { execFileSync } = require('child_process');
// parse-server makes its default logger when it is loaded: without this it creates ./logs/
process.env.PARSE_SERVER_LOGS_FOLDER = process.env.PARSE_SERVER_LOGS_FOLDER || 'null';
const express = require('express');
const { ParseServer, FileSystemAdapter } = require('parse-server');

const env = process.env;
// ResolvePush, DeleteProfile, UnregisterProfile and ReadMissed send this literal id
const APP_ID = env.PARSE_APP_ID || 'YOUR_PARSE_APPLICATION_ID';
const MASTER_KEY = env.PARSE_MASTER_KEY || 'test-master-key';
const DATABASE_URI = env.DATABASE_URI || 'postgres://parse:parse@127.0.0.1:5432/parse';
const HOST = '127.0.0.1';
const HTTP_PORT = Number(env.HTTP_PORT || 1337);
const HTTPS_PORT = Number(env.HTTPS_PORT || 1338);
const DATA_DIR = path.resolve(env.DATA_DIR || path.join(__dirname, 'data'));

fs.mkdirSync(DATA_DIR, { recursive: true });
// FileSystemAdapter keeps its files under ./files of the working directory.
process.chdir(DATA_DIR);

// Self-signed certificate for 127.0.0.1/localhost (the IP SAN is what the JVM checks), made once.
const keyFile = path.join(DATA_DIR, 'key.pem');
const certFile = path.join(DATA_DIR, 'cert.pem');
if (!fs.existsSync(keyFile) || !fs.existsSync(certFile)) {
  execFileSync('openssl', ['req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-sha256', '-days', '3650',
    '-keyout', keyFile, '-out', certFile, '-subj', '/CN=127.0.0.1',
    '-addext', 'subjectAltName=IP:127.0.0.1,DNS:localhost'], { stdio: 'ignore' });
}

async function main() {
  const parseServer = new ParseServer({
    appId: APP_ID,
    masterKey: MASTER_KEY,
    databaseURI: DATABASE_URI,
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    serverURL: `http://${HOST}:${HTTP_PORT}/parse`,
    // base of the file URLs; objects returned by cloud functions would otherwise carry "undefined/files/..."
    publicServerURL: env.PUBLIC_SERVER_URL || `http://${HOST}:${HTTP_PORT}/parse`,
    // the default (GridFS) is MongoDB only
    filesAdapter: new FileSystemAdapter({ filesSubDirectory: 'parse-files' }),
    logsFolder: null,
    logLevel: env.PARSE_LOG_LEVEL || 'info',
    // the future defaults, set explicitly: silences the deprecation warnings at every start
    fileUpload: { allowedFileUrlDomains: [] },
    pages: { encodePageParamHeaders: true },
    readOnlyMasterKeyIps: ['127.0.0.1', '::1'],
    requestComplexity: { includeDepth: 10, includeCount: 100, subqueryDepth: 10, queryDepth: 10,
      graphQLDepth: 20, graphQLFields: 200, batchRequestLimit: 100 },
    protectedFieldsOwnerExempt: false,
    protectedFieldsTriggerExempt: true,
    protectedFieldsSaveResponseExempt: false,
    installation: { duplicateDeviceTokenActionEnforceAuth: true },
    allowAggregationForReadOnlyMasterKey: false,
  });
  await parseServer.start();

  const app = express();
  // mounted at exactly /parse: the app builds <host> + "/parse/functions/<Name>"
  app.use('/parse', parseServer.app);

  const servers = [
    http.createServer(app).listen(HTTP_PORT, HOST),
    https.createServer({ key: fs.readFileSync(keyFile), cert: fs.readFileSync(certFile) }, app)
      .listen(HTTPS_PORT, HOST),
  ];
  await Promise.all(servers.map((s) => new Promise((ok, fail) => { s.once('listening', ok); s.once('error', fail); })));
  console.log(`parse-server ready: http://${HOST}:${HTTP_PORT}/parse https://${HOST}:${HTTPS_PORT}/parse app=${APP_ID}`);

  // not parseServer.handleShutdown(): it expects the server made by ParseServer.startApp
  const stop = () => {
    for (const s of servers) s.close();
    process.exit(0);
  };
  process.on('SIGTERM', stop);
  process.on('SIGINT', stop);
}

main().catch((e) => { console.error('parse-server failed to start:', e); process.exit(1); });
