// Stand-in backend for CamFinger: a local Parse Server on 127.0.0.1:1337/parse, in place of the
// hosted Parse service that the app was written for. Data in a local PostgreSQL database, files on
// disk under ./files; cloud/main.js stands in for the image-processing server.
const path = require('path');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const port = 1337;
const serverURL = `http://127.0.0.1:${port}/parse`;

ParseServer.startApp({
  appId: 'YOUR_PARSE_APP_ID',
  clientKey: 'YOUR_PARSE_CLIENT_KEY',
  masterKey: process.env.PARSE_MASTER_KEY || 'camfinger-local-master-key',
  databaseURI: process.env.DATABASE_URI || 'postgres://camfinger:camfinger@127.0.0.1:5433/camfinger',
  filesAdapter: new FSFilesAdapter(),
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  serverURL,
  mountPath: '/parse',
  host: '127.0.0.1',
  port,
  allowClientClassCreation: true,
  enforcePrivateUsers: false,
}).then(() => console.log(`CamFinger stand-in backend running on ${serverURL}`));
