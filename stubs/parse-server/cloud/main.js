/*
 * Cloud code of the stand-in for the app's Parse back end and push server, written from the app's
 * callers (ParseCloud.callFunctionInBackground and the AsyncTask POSTs to /parse/functions/<Name>).
 * Parse, Parse.Query and Parse.Error are globals here. Every query runs with the master key: the
 * classes it reads and writes have no client access (seed.js sets their permissions).
 */

// The push host on this machine, without scheme: the app prepends "https://" (RegistrationControl).
const PUSH_HOST = process.env.PUSH_HOST || '127.0.0.1:' + (process.env.HTTPS_PORT || 1338);
// BackgroundEngine.testCallId: a push carrying this call id is the answer to a test push.
const TEST_CALL_ID = 'b112e2a9-3dae-173a-c98a-0209da3d09bb';
const MASTER = { useMasterKey: true };

// Provisioning types (R.string.sessioncloud_type, sent as classtype) and the pointer to their graphics
const GRAPHICS = {
  Whitelabel: 'whitelabelandroidgraphics',
  SessionCloud: 'operatorandroidgraphics',
  Brand: 'operatorandroidgraphics',
};

// OperatorActivity: the provisioning record for an operator code ("code" or "code:accountName"),
// for a white-label user name and password, or for the account name of a scanned QR code.
// The record goes back unmodified, with its graphics, as the ParseObject the app reads.
Parse.Cloud.define('autoProvisioning', async (req) => {
  const { classtype, accountName } = req.params;
  const username = req.params.username || '';
  const password = req.params.password || '';
  const graphics = GRAPHICS[classtype];
  if (!graphics) {
    throw new Parse.Error(Parse.Error.INVALID_CLASS_NAME, 'Unknown provisioning type ' + classtype);
  }
  const query = new Parse.Query(classtype).include(graphics).exclude('password');
  if (classtype === 'Brand') {
    query.include('parent'); // pinned with the record: SettingsFragment matches it in the local datastore
  }
  if (accountName) {
    query.equalTo('accountName', accountName);
  }
  if (classtype === 'Whitelabel') {
    query.equalTo('username', username);
  } else if (username) {
    query.equalTo('operatorcode', username);
  } else if (!accountName) {
    throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Operator code required');
  }
  query.equalTo('password', password);
  const record = await query.first(MASTER);
  if (!record) {
    throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND,
      classtype === 'Whitelabel' ? 'Invalid user name or password' : 'Unknown operator code');
  }
  return record;
});

// PhoneBook.CheckRemotePhoneBook: the contacts held for the account
// (accountName is the white-label account or the operator code).
Parse.Cloud.define('RemotePhoneBook', async (req) => {
  const contacts = await new Parse.Query('PhoneBook')
    .equalTo('accountName', req.params.accountName)
    .ascending('LastName')
    .find(MASTER);
  return contacts.map((c) => ({
    FirstName: c.get('FirstName'),
    LastName: c.get('LastName'),
    MobileNumber: c.get('MobileNumber') || [],
    HomeNumber: c.get('HomeNumber') || [],
  }));
});

// Records a user of a provisioned cloud account once: CallControl (G729 calls), CallStateMachine (calls).
async function recordUser(className, params) {
  const { username, cloudid, classtype } = params;
  const existing = await new Parse.Query(className)
    .equalTo('username', username).equalTo('cloudid', cloudid).equalTo('classtype', classtype)
    .first(MASTER);
  if (existing) {
    return existing;
  }
  return new Parse.Object(className).save({ username, cloudid, classtype }, MASTER);
}
Parse.Cloud.define('addG729user', (req) => recordUser('G729Users', req.params));
Parse.Cloud.define('addSessionClouduser', (req) => recordUser('SessionCloudUsers', req.params));

// ---- push server ----

// Push registrations are kept per account (the app's profile id, "identifier") and device token.
function registrations(identifier, deviceToken) {
  const query = new Parse.Query('PushRegistrations');
  if (identifier !== undefined) {
    query.equalTo('identifier', Number(identifier));
  }
  if (deviceToken !== undefined) {
    query.equalTo('deviceToken', deviceToken || '');
  }
  return query;
}

async function removeAll(query) {
  const rows = await query.limit(1000).find(MASTER);
  await Parse.Object.destroyAll(rows, MASTER);
  return rows.length;
}

// What the push server hands to FCM for a device: kept in PushMessages, where the one playing FCM's
// part reads it and gives it to SessionPushMessaging as the RemoteMessage data.
async function sendPush(deviceToken, data) {
  await new Parse.Object('PushMessages').save({ deviceToken, data }, MASTER);
  return data;
}

// PushRegister: the push server takes over incoming calls for this account on this device, and
// reports the registration to the device (SessionPushMessaging: registration, sipId, code).
Parse.Cloud.define('PushRegister', async (req) => {
  const { identifier, deviceToken, ...profile } = req.params;
  if (identifier === undefined) {
    throw new Parse.Error(Parse.Error.INVALID_QUERY, 'identifier required');
  }
  const registration = (await registrations(identifier, deviceToken || '').first(MASTER))
    || new Parse.Object('PushRegistrations');
  await registration.save({ identifier: Number(identifier), deviceToken: deviceToken || '', profile }, MASTER);
  if (deviceToken) {
    await sendPush(deviceToken, { registration: 'true', sipId: String(identifier), code: '200' });
  }
  return 'registered';
});

// PushUnregister: the listed accounts leave the push server (on this device only, when a token is sent).
Parse.Cloud.define('PushUnregister', async (req) => {
  const ids = (req.params.identifiers || []).map(Number);
  const query = registrations(undefined, req.params.deviceToken).containedIn('identifier', ids);
  return removeAll(query);
});

// SyncProfiles: the device still wants only the listed accounts; its other registrations go.
Parse.Cloud.define('SyncProfiles', async (req) => {
  const ids = (req.params.identifiers || []).map(Number);
  const deviceToken = req.params.deviceToken || '';
  await removeAll(registrations(undefined, deviceToken).notContainedIn('identifier', ids));
  const kept = await registrations(undefined, deviceToken).find(MASTER);
  return kept.map((r) => r.get('identifier'));
});

// UnregisterProfile and DeleteProfile post {identifier} only: every registration of that account goes.
Parse.Cloud.define('UnregisterProfile', (req) => removeAll(registrations(req.params.identifier)));
Parse.Cloud.define('DeleteProfile', (req) => removeAll(registrations(req.params.identifier)));

// CheckProfileExists: whether the push server holds this account (for this device, when a token is sent).
Parse.Cloud.define('CheckProfileExists', async (req) => {
  const count = await registrations(req.params.identifier, req.params.deviceToken).count(MASTER);
  return count > 0;
});

// TestPush: sends the device a push with the test call id, to the token sent or the one registered.
Parse.Cloud.define('TestPush', async (req) => {
  const { identifier } = req.params;
  let deviceToken = req.params.deviceToken;
  if (!deviceToken) {
    const registration = await registrations(identifier).first(MASTER);
    deviceToken = registration && registration.get('deviceToken');
  }
  if (!deviceToken) {
    throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'No device registered for push');
  }
  return sendPush(deviceToken, { sipId: String(identifier), callId: TEST_CALL_ID });
});

// ReadMissed.AddToCallLog reads displayname, Date (yyyy-MM-dd'T'HH:mm:ss.SSS'Z'), remoteuser,
// identifier and callId of each missed call held for the account.
Parse.Cloud.define('ReadMissedCalls', async (req) => {
  const calls = await new Parse.Query('MissedCalls')
    .equalTo('identifier', Number(req.params.identifier))
    .ascending('date')
    .find(MASTER);
  return calls.map((c) => ({
    displayname: c.get('displayname'),
    Date: c.get('date').toISOString(),
    remoteuser: c.get('remoteuser'),
    identifier: c.get('identifier'),
    callId: c.get('callId'),
  }));
});

// ClearMissed: the missed call with this push call id has been taken into the call log.
Parse.Cloud.define('ClearMissed', async (req) => {
  if (!req.params.callId) {
    return 0;
  }
  return removeAll(new Parse.Query('MissedCalls').equalTo('callId', req.params.callId));
});

// ResolvePush (RegistrationControl.ResolvePushServer, SipAccountsList): the push host for this device.
Parse.Cloud.define('ResolvedPush', () => PUSH_HOST);
