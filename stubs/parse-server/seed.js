'use strict';
// Seed data of the stand-in for the app's Parse back end and push server, made here (no operator's
// data): providers, push-server regions, one provisioning record per provisioning type with its
// settings and graphics, a phone book and missed calls. Written through the REST API with the master
// key. Idempotent: each class is emptied first. Addresses point at this machine.
const zlib = require('zlib');

const SERVER = process.env.PARSE_SERVER_URL || 'http://127.0.0.1:1337/parse';
const HEADERS = {
  'X-Parse-Application-Id': process.env.PARSE_APP_ID || 'YOUR_PARSE_APPLICATION_ID',
  'X-Parse-Master-Key': process.env.PARSE_MASTER_KEY || 'test-master-key',
};
const PUSH_HOST = '127.0.0.1:' + (process.env.HTTPS_PORT || 1338);

async function rest(method, path, body, extraHeaders = {}) {
  const isJson = body !== undefined && !Buffer.isBuffer(body);
  const res = await fetch(SERVER + path, {
    method,
    headers: { ...HEADERS, ...(isJson ? { 'Content-Type': 'application/json' } : {}), ...extraHeaders },
    body: body === undefined ? undefined : isJson ? JSON.stringify(body) : body,
  });
  const text = await res.text();
  if (!res.ok) {
    throw new Error(`${method} ${path} -> ${res.status} ${text}`);
  }
  return text ? JSON.parse(text) : {};
}
const create = (cls, obj) => rest('POST', '/classes/' + cls, obj);
const pointer = (cls, objectId) => ({ __type: 'Pointer', className: cls, objectId });

// Placeholder art: a PNG of one solid colour
function png(width, height, [r, g, b]) {
  const chunk = (type, data) => {
    const len = Buffer.alloc(4);
    len.writeUInt32BE(data.length);
    const crc = Buffer.alloc(4);
    crc.writeUInt32BE(zlib.crc32(Buffer.concat([Buffer.from(type), data])));
    return Buffer.concat([len, Buffer.from(type), data, crc]);
  };
  const header = Buffer.alloc(13);
  header.writeUInt32BE(width, 0);
  header.writeUInt32BE(height, 4);
  header.set([8, 2, 0, 0, 0], 8); // 8 bits, RGB
  const row = Buffer.alloc(1 + 3 * width);
  for (let x = 0; x < width; x++) row.set([r, g, b], 1 + 3 * x);
  const pixels = Buffer.concat(Array(height).fill(row));
  return Buffer.concat([Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
    chunk('IHDR', header), chunk('IDAT', zlib.deflateSync(pixels)), chunk('IEND', Buffer.alloc(0))]);
}
async function image(name, width, height, rgb) {
  const r = await rest('POST', '/files/' + name + '.png', png(width, height, rgb), { 'Content-Type': 'image/png' });
  return { __type: 'File', name: r.name };
}

// Graphics object: logo colours, the logo files by density (PreconfiguredActivity, OperatorActivity)
// and the About images by screen size (SettingsFragment)
async function graphics(cls, accountName, rgb) {
  const g = { accountName, logoTextColor: '#FFFFFF', logoBackgroundColor: '#1E3A5F' };
  for (const [w, h] of [[200, 96], [280, 134], [400, 240], [600, 384], [900, 576]]) {
    g[`logo${w}_${h}`] = await image(`logo${w}_${h}`, w, h, rgb);
  }
  for (const [w, h] of [[240, 320], [320, 480], [480, 800], [720, 1280], [1080, 1920]]) {
    g[`about${w}x${h}`] = await image(`about${w}x${h}`, w, h, rgb);
  }
  return create(cls, g);
}

const CODECS = (...names) => names.map((codec) => ({ codec }));
const SIP_ACCOUNT = (user) => ({ sipusername: user, sippassword: 'pw' + user, transport: 'UDP', srtp: 'Disabled',
  messaging: 'Enabled', video: 'Enabled', callrecording: 'Enabled' });

// settings.provisioning and settings.miscellaneous as OperatorActivity.SetConfiguration reads them
function settings(providerName, extra = {}) {
  return {
    provisioning: {
      providerName, domain: '127.0.0.1', proxy: '', transport: 'UDP', expiry: 600, dtmfmode: 'rfc2833',
      voicemail: '*97', usenat64: 'Disabled', pushsingleregister: 'Disabled', pushRegistrationMode: 'Standard',
      pushserverIP: PUSH_HOST, privatepush: 'Disabled', push_simulate_nat: 'Disabled', blockregpushcall: 'Disabled',
      enablevideo: 'Enabled', autovideo: 'Disabled', incomingcalls: 'Enabled', incomingcallsmode: 'Push & Standard',
      siptraversal: 'Private', ipversion: 'Prefer IPV4', incomingCallerId: 'FromUsername', ignoreDisplayName: 'Disabled',
      subscribevm: 'Enabled', stun: '', pushproxy: '', stunWifi: 'Disabled', stun3g: 'Disabled',
      udpkeepalive: 'Enabled', srtp: 'Disabled', remotetunnelip: '', usetunnel: 'Disabled',
      wificodecs: CODECS('Opus', 'G722', 'G711U', 'G711A'), threeGcodecs: CODECS('Opus', 'G711U'),
      videowificodecs: CODECS('H264', 'VP8'), videothreegcodecs: CODECS('VP8'),
      ruleslist: [{ Name: 'International', MatchNumber: '00', PrefixAdd: '+', PrefixRemove: '00', Type: 'SIP' }],
      sms: 'Enabled', useencryption: 'Disabled', remotephonebookenabled: 'Enabled', showlocalphonebook: 'Enabled',
      remotephonebookdisplayname: 'Company', allowRecording: 'Enabled', useg729: 'Disabled', tlsverify: 'Disabled',
      customDns: 'Disabled', dns1: '', dns2: '', usesubdomains: 'Disabled', uselog: 'Disabled',
      preconfiguredtype: '0', brandedconfig: 0,
      ...extra,
    },
    miscellaneous: {
      themeColor: '#1E88E5', callBtnColor: '#43A047', contactEmail: 'support@example.test', helptitle: 'Help',
      credentials_source: 'Provisioning',
      title1: 'Help', link1: 'https://help.example.test/', title2: '', link2: '', title3: '', link3: '',
      title4: '', link4: '', title5: '', link5: '',
    },
  };
}
// External provisioning: the record carries the SIP accounts to create
function external(s, ...users) {
  Object.assign(s.provisioning, { externalsip: users.map(SIP_ACCOUNT), updateprovisioning: false,
    provisioning_errmsg: '' });
  Object.assign(s.miscellaneous, { autoprov: 'Enabled', autoprovUrl: 'http://127.0.0.1:1337/parse' });
  return s;
}

// Class permissions: what the app reads over the network is public read-only; the rest is for
// cloud code (master key) only.
const NONE = { find: {}, get: {}, count: {}, create: {}, update: {}, delete: {}, addField: {}, protectedFields: {} };
const READ = { ...NONE, find: { '*': true }, get: { '*': true }, count: { '*': true } };
const CLASSES = {
  Providers: READ, PushServers: READ, WhitelabelAndroidGraphics: READ, OperatorAndroidGraphics: READ,
  Whitelabel: { ...READ, protectedFields: { '*': ['username', 'password'] } },
  SessionCloud: NONE, Brand: NONE, MultipleBrand: NONE, PhoneBook: NONE, MissedCalls: NONE,
  PushRegistrations: NONE, PushMessages: NONE, G729Users: NONE, SessionCloudUsers: NONE,
};

async function main() {
  const known = (await rest('GET', '/schemas')).results.map((schema) => schema.className);
  for (const [cls, classLevelPermissions] of Object.entries(CLASSES)) {
    const exists = known.includes(cls);
    const fields = Object.fromEntries(Object.values(classLevelPermissions.protectedFields).flat()
      .map((name) => [name, { type: 'String' }])); // protected fields must exist first
    await rest(exists ? 'PUT' : 'POST', '/schemas/' + cls,
      exists ? { classLevelPermissions } : { className: cls, fields, classLevelPermissions });
    await rest('DELETE', '/purge/' + cls);
  }

  // NewSipAccounts / PreconfiguredAdapter
  const providers = [
    ['Example SIP', [30, 136, 229], { srtp: 0, dtmfmode: 1, pushsingle: true }],
    ['Example Voice', [67, 160, 71], { srtp: 1, dtmfmode: 0, globalip3g: true }],
    ['Example Office', [251, 140, 0], { srtp: 0, dtmfmode: 2, blockregister: true, pushprivateip: true }],
  ];
  for (const [Name, rgb, extra] of providers) {
    await create('Providers', { Name, Domain: '127.0.0.1', Proxy: '', globalip: false, globalip3g: false,
      expiryperiod: 600, ignoredisplayname: false, blockregister: false, pushsingle: false, pushprivateip: false,
      logo: await image('provider', 200, 96, rgb), ...extra });
  }

  // SettingsFragment: push-server regions, all on this machine
  for (const Region of ['Europe', 'America']) {
    await create('PushServers', { Region, Domain: PUSH_HOST });
  }

  // One provisioning record per type. SessionCloud: operator code 1001 (no password), with an account
  // to create; Brand: operator code 2001 of the brand family "local"; Whitelabel (the operator build,
  // mvn -Poperator): account "local", user alice / secret, with an account to create and a privacy
  // policy to accept. "local" is the app's R.string.account_name.
  const cloudGraphics = await graphics('OperatorAndroidGraphics', 'examplecloud', [30, 136, 229]);
  await create('SessionCloud', { operatorcode: '1001', accountName: 'examplecloud', password: '', version: 1,
    settings: external(settings('Example Cloud'), '1001'),
    operatorandroidgraphics: pointer('OperatorAndroidGraphics', cloudGraphics.objectId) });

  const brands = await create('MultipleBrand', { accountName: 'local' });
  const brandGraphics = await graphics('OperatorAndroidGraphics', 'local', [142, 36, 170]);
  await create('Brand', { operatorcode: '2001', accountName: 'local', password: '', version: 1,
    parent: pointer('MultipleBrand', brands.objectId), settings: settings('Example Brand'),
    operatorandroidgraphics: pointer('OperatorAndroidGraphics', brandGraphics.objectId) });

  const wlGraphics = await graphics('WhitelabelAndroidGraphics', 'local', [0, 137, 123]);
  const wlSettings = external(settings('Example White Label'), '2101');
  Object.assign(wlSettings.miscellaneous, { enableprivacypolicy: 'Enabled', privacyheading: 'Your privacy',
    privacypolicy: 'Example White Label sends your account details to its provisioning and push servers'
      + ' to set up your calls.', privacybtntext: 'Accept' });
  await create('Whitelabel', { accountName: 'local', username: 'alice', password: 'secret', version: 1,
    licensed: false, settings: wlSettings,
    whitelabelandroidgraphics: pointer('WhitelabelAndroidGraphics', wlGraphics.objectId) });

  // RemotePhoneBook: for the white-label account and for operator code 1001
  for (const accountName of ['local', '1001']) {
    await create('PhoneBook', { accountName, FirstName: 'Ada', LastName: 'Lovelace',
      MobileNumber: ['+15550100'], HomeNumber: ['+15550101'] });
    await create('PhoneBook', { accountName, FirstName: 'Alan', LastName: 'Turing',
      MobileNumber: ['+15550102'], HomeNumber: [] });
  }

  // ReadMissedCalls: two missed calls held for the account with profile id 1
  await create('MissedCalls', { identifier: 1, displayname: 'Ada Lovelace', remoteuser: '+15550100',
    callId: 'missed-call-1', date: { __type: 'Date', iso: '2026-01-02T03:04:05.678Z' } });
  await create('MissedCalls', { identifier: 1, displayname: 'Alan Turing', remoteuser: '+15550102',
    callId: 'missed-call-2', date: { __type: 'Date', iso: '2026-01-02T04:05:06.789Z' } });
  console.log('parse-server seeded');
}
main().catch((e) => { console.error(e); process.exit(1); });
