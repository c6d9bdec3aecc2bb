// Stands in for the app's own backend (devices, users, logins, player groups, contact requests, news, the weekly strikes, the travelling vendor's offer) and for the game's data service it proxied (players, characters, gear, stats, inventories, grimoire, item definitions, daily activities, public events), the latter answered from data.json.
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const zlib = require('zlib');

const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'data.json'), 'utf8'));
const PORT = Number(process.env.PORT) || 8642;
const now = () => Math.floor(Date.now() / 1000);
const START = now();
const PLATFORMS = { ps3: 2, ps4: 2, xbox360: 1, xboxone: 1 };
const WEEK = 7 * 86400;

// ---------- helpers ----------

const int = v => parseInt(v, 10);
const isDe = f => (f.lang || f.lc) === 'de';
const tr = (v, f) => (v && typeof v === 'object') ? (isDe(f) && v.de ? v.de : v.en) : v;
const term = (s, f) => (isDe(f) && data.terms.de[s]) || s;
const userById = id => state.users.find(u => u.id === int(id));
const playerById = id => data.players.find(p => p.membershipid === String(id));
const playerByName = (type, name) => data.players.find(p => p.membershiptype === int(type) && p.name.toLowerCase() === String(name || '').trim().toLowerCase());
const playerOfUser = u => u && u.bungieid !== '0' ? playerById(u.bungieid) : undefined;
const isStaff = u => u && u.group >= 2;
// Full URL for fields the app loads as they are; a path for fields the app puts after the game's host.
const url = (req, name) => name ? 'http://' + (req.headers.host || '127.0.0.1:' + PORT) + '/img/' + name + '.png' : '';
const rel = name => name ? 'img/' + name + '.png' : '';

// ---------- state, seeded from data.json ----------

let nextInstance = 1;
const newInstance = () => String(6917529000000000000n + BigInt(nextInstance++));

function seedInventory(player) {
    const inv = [];
    for (const c of player.characters)
        for (const hash of c.gear)
            inv.push({ instanceId: newInstance(), itemHash: String(hash), location: c.id, stackSize: 1, status: 1 });
    for (const [hash, location, stack] of player.items)
        inv.push({ instanceId: newInstance(), itemHash: String(hash), location, stackSize: stack || 1, status: 0 });
    return inv;
}

const state = {
    users: data.users.map(u => Object.assign({}, u)),
    news: data.news.map((n, i) => Object.assign({ id: i + 1, timestamp: START - n.minutesAgo * 60 }, n)),
    week: Object.assign({ reset: lastWeekday(2, 9) }, data.weekly),
    xur: { items: data.xur.offer.slice(), to: xurWindow().end, location: data.xur.location },
    notifier: new Set(data.notifier),
    groups: [],
    messages: [],
    logins: {},
    loginLog: [],
    resets: {},
    inventories: {},
    errors: []
};
for (const p of data.players) state.inventories[p.membershipid] = seedInventory(p);
for (const g of data.groups) addGroupState(Object.assign({}, g, { begin: START + g.beginIn * 60, closeAt: START + g.closeIn * 60 }));
for (const m of data.contacts) {
    const t = START - m.minutesAgo * 60;
    const req = addMessage({ userid: m.userid, content: m.content, type: m.type, timestamp: t, seen: m.seen });
    for (const r of m.replies || []) addMessage({ thread: req.id, userid: r.userid, content: r.content, timestamp: t + 60, seen: r.seen });
}

// The most recent moment at weekday (0 = Sunday) and hour UTC that is not in the future.
function lastWeekday(day, hour) {
    const d = new Date(now() * 1000);
    const m = Date.UTC(d.getUTCFullYear(), d.getUTCMonth(), d.getUTCDate(), hour) / 1000 - ((d.getUTCDay() - day + 7) % 7) * 86400;
    return m > now() ? m - WEEK : m;
}

// Xur comes on Friday 09:00 UTC and leaves on Sunday 09:00 UTC: the end of his last visit, and of the current or next one.
function xurWindow() {
    const from = lastWeekday(5, 9);
    const end = from + 2 * 86400;
    return { end, next: now() < end ? end : from + WEEK + 2 * 86400 };
}

function itemDef(hash) {
    return data.items[String(hash)];
}

function itemOut(hash, f) {
    const d = itemDef(hash);
    if (!d) return { error: 'unknown item' };
    const o = {
        itemHash: String(hash), itemName: tr(d.name, f), itemTypeName: tr(d.type, f),
        tierTypeName: tr(data.tiers[d.tier], f), tierType: d.tier, requiredLevel: d.level || 0,
        itemDescription: tr(d.description, f) || '', icon: rel(d.icon),
        stats: (d.stats || []).map(s => s.icon
            ? { name: tr(s.name, f), value: String(s.value), icon: rel(s.icon) }
            : s.max ? { name: tr(s.name, f), value: s.value, maxValue: s.max, numeric: false }
            : { name: tr(s.name, f), value: s.value, numeric: true }),
        perks: (d.perks || []).map(p => ({ icon: rel(p.icon), description: tr(p.description, f), disabled: !!p.disabled }))
    };
    if (d.base) { o.baseStatValue = d.base; o.baseStatName = tr(d.baseName, f); }
    if (d.damage) { o.damageType = d.damage; o.damageTypeIcon = rel('damage_' + d.damage.toLowerCase()); }
    return o;
}

const slotOf = hash => (itemDef(hash) || {}).slot;
const bucketOf = hash => data.slots[slotOf(hash)].bucket;
const categoryOf = hash => data.slots[slotOf(hash)].category;

function grimoireScore(p) {
    return Object.values(p.grimoire).reduce((a, g) => a + g.earned, 0);
}

function charOut(c, p, req, f) {
    return {
        id: c.id, class: term(c.class, f), race: term(c.race, f), gender: term(c.gender, f), level: c.level,
        grimoireScore: grimoireScore(p), isPrestigeLevel: c.level >= 30,
        emblemPath: url(req, c.emblem), backgroundPath: url(req, c.emblem + '_bg')
    };
}

// ---------- PNG: a 1x1 pixel, its colour taken from the name ----------

const CRC = Array.from({ length: 256 }, (_, n) => {
    let c = n;
    for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
    return c >>> 0;
});
function crc32(buf) {
    let c = 0xffffffff;
    for (const b of buf) c = CRC[(c ^ b) & 0xff] ^ (c >>> 8);
    return (c ^ 0xffffffff) >>> 0;
}
function chunk(type, body) {
    const len = Buffer.alloc(4), crc = Buffer.alloc(4), tb = Buffer.concat([Buffer.from(type), body]);
    len.writeUInt32BE(body.length);
    crc.writeUInt32BE(crc32(tb));
    return Buffer.concat([len, tb, crc]);
}
function png(name) {
    const h = crc32(Buffer.from(name));
    const ihdr = Buffer.from([0, 0, 0, 1, 0, 0, 0, 1, 8, 2, 0, 0, 0]);
    const pixel = Buffer.from([0, h & 0xff, (h >> 8) & 0xff, (h >> 16) & 0xff]);
    return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]),
        chunk('IHDR', ihdr), chunk('IDAT', zlib.deflateSync(pixel)), chunk('IEND', Buffer.alloc(0))]);
}

// ---------- app backend: devices, users, logins ----------

function userOut(u) {
    return { id: u.id, gamertag: u.gamertag, bungieid: u.bungieid, platform: u.platform };
}

function checkDevice(f) {
    const u = state.users.find(x => x.deviceid === f.deviceid);
    if (!u) return { registered: false };
    if (f.gcmid && f.gcmid !== 'null') u.gcmid = f.gcmid;
    return { registered: true, user: { id: u.id, gamertag: u.gamertag, platform: u.platform } };
}

function register(f) {
    if (!(f.platform in PLATFORMS) || !f.deviceid) return { succeeded: false };
    const bungieid = /^[1-9]\d*$/.test(f.bungieid || '') ? f.bungieid : '0';
    if (bungieid !== '0' && !playerById(bungieid)) return { succeeded: false };
    for (const old of state.users) if (old.deviceid === f.deviceid) old.deviceid = '';
    const u = {
        id: Math.max(0, ...state.users.map(x => x.id)) + 1, deviceid: f.deviceid, gcmid: f.gcmid || '',
        gamertag: f.gamertag || '', platform: f.platform, bungieid, group: 0
    };
    state.users.push(u);
    return { succeeded: true, user: userOut(u) };
}

function login(f) {
    const u = userById(f.userid);
    if (!u) return { login: false, group: 0, bungieid: '0' };
    state.loginLog.push({ userid: u.id, at: now() });
    return { login: true, group: u.group, bungieid: u.bungieid };
}

function changeData(f) {
    const u = userById(f.user);
    const p = playerById(f.bungieid);
    if (!u || !p || PLATFORMS[f.platform] !== p.membershiptype) return { succeeded: false };
    Object.assign(u, { gamertag: f.gamertag, platform: f.platform, bungieid: String(f.bungieid) });
    return { succeeded: true };
}

function disconBungie(f) {
    const u = userById(f.user);
    if (!u) return { succeeded: false, gamertag: '' };
    u.bungieid = '0';
    return { succeeded: true, gamertag: u.gamertag };
}

function error(f) {
    state.errors.push(Object.assign({ at: now() }, f));
    return {};
}

// ---------- news, daily, weekly, fusion notifier ----------

function news(f) {
    return {
        news: state.news.slice().sort((a, b) => b.timestamp - a.timestamp || b.id - a.id).map(n => ({
            title: tr(n.title, f), timestamp: n.timestamp, content: tr(n.content, f),
            cover: n.cover.startsWith('/') ? 'http://' + this.req.headers.host + n.cover : n.cover
        }))
    };
}

function addNews(f) {
    if (!(f.title || '').trim() || !(f.content || '').trim()) return { succeeded: false };
    state.news.push({
        id: state.news.length + 1, timestamp: now(), cover: f.cover || '',
        title: { en: f.title, de: f.title_de || f.title }, content: { en: f.content, de: f.content_de || f.content }
    });
    return { succeeded: true };
}

function daily(f) {
    const day = data.daily[Math.floor(now() / 86400) % data.daily.length];
    return {
        bounties: day.bounties.map(b => ({
            itemName: tr(b.name, f), itemDescription: tr(b.description, f), icon: b.icon,
            reputation: String(b.reputation), reputation_type: data.reputations[b.vendor], experience: String(b.experience)
        })),
        mission: { title: tr(day.mission.title, f), level: String(day.mission.level), description: tr(day.mission.description, f) },
        crucible: { title: tr(day.crucible.title, f), description: tr(day.crucible.description, f) }
    };
}

function weekly() {
    const w = state.week;
    return { succeeded: true, strike: { strike: w.strike, heroic: w.heroic, nightfall_modes: w.nightfall_modes.join(','), heroic_modes: w.heroic_modes.join(',') } };
}

function updateWeekly(f) {
    const split = s => (s || '').split(',').filter(x => x);
    const nf = split(f.nightfall_modes), hm = split(f.heroic_modes);
    if (![...nf, ...hm].every(b => data.buffs.includes(b))) return { succeeded: false };
    Object.assign(state.week, { nightfall_modes: nf, heroic_modes: hm, reset: now() });
    return { succeeded: true };
}

function fusionnotifier(f) {
    const id = f.notifyme || f.unsubscribe_notifier;
    if (id === undefined) return { notifier: state.notifier.has(int(f.user)) };
    if (!userById(id)) return { succeeded: false };
    if (f.notifyme) state.notifier.add(int(id)); else state.notifier.delete(int(id));
    return { succeeded: true };
}

// ---------- Xur ----------

function xurItem(s, f, imageKey) {
    const d = itemDef(s.hash);
    return { id: String(s.hash), name: tr(d.name, f), price: s.price, type: tr(d.type, f), [imageKey]: rel(d.icon), count: s.count };
}

function xur(f) {
    const stock = data.xur.stock.filter(s => s.type === f.type);
    const offered = stock.filter(s => state.xur.items.includes(String(s.hash)));
    const present = state.xur.items.length > 0;
    const mode = int(f.mode) || 0;
    if (mode === 2) return { allItems: stock.map(s => xurItem(s, f, 'image')) };
    if (mode === 1) return { xur: present, allItems: stock.map(s => xurItem(s, f, 'image')), items: offered.map(s => xurItem(s, f, 'image')) };
    if (!present) return { xur: false };
    return { xur: true, to: state.xur.to, clickitems: offered.every(s => itemDef(s.hash).stats || itemDef(s.hash).perks), items: offered.map(s => xurItem(s, f, 'icon')) };
}

function updateXur(f) {
    const ids = (f.items || '').split(',').filter(x => x);
    if (!ids.every(id => data.xur.stock.some(s => String(s.hash) === id))) return { succeeded: false };
    state.xur.items = ids;
    state.xur.to = xurWindow().next;
    return { succeeded: true };
}

function xurLocation() {
    return { location: state.xur.location };
}

function updateXurPosition(f) {
    const p = int(f.position);
    if (!(p >= 0 && p <= 7)) return { succeeded: false };
    state.xur.location = p;
    return { succeeded: true };
}

// ---------- groups ----------

function addGroupState(g) {
    g.id = state.groups.length + 1;
    g.members = [];
    state.groups.push(g);
    return g;
}

function groups(f) {
    return {
        groups: state.groups.filter(g => g.type === f.activity && g.platform === f.platform && g.closeAt > now())
            .sort((a, b) => a.begin - b.begin)
            .map(g => ({
                id: g.id, gamertag: g.gamertag, begin: g.begin, activity: g.activity, amount: g.amount,
                language: g.language, headset: g.headset, level: g.level, comment: g.comment
            }))
    };
}

function addGroup(f) {
    const u = userById(f.user);
    const type = data.groupTypes[f.type];
    const [h, m] = (f.start || '').split('-').map(int);
    const name = (f.ingamename || '').trim() || (u && u.bungieid !== '0' ? u.gamertag : '');
    if (!u || !type || !(f.platform in PLATFORMS) || !(int(f.activity) >= 0 && int(f.activity) < type.activities)
        || !(h >= 0 && h < 24 && m >= 0 && m < 60) || !(int(f.amount) > 0) || !name) return { succeeded: false };
    const d = new Date();
    d.setHours(h, m, 0, 0);
    let begin = Math.floor(d.getTime() / 1000);
    if (begin < now() - 3600) begin += 86400;
    addGroupState({
        type: f.type, activity: int(f.activity), platform: f.platform, leader: u.id, gamertag: name,
        begin, closeAt: begin + (int(f.close) || 0), amount: int(f.amount), level: int(f.level) || 0,
        language: f.language || '', headset: f.headset === 'true', comment: f.comment || ''
    });
    return { succeeded: true };
}

function join(f) {
    const u = userById(f.userid), g = state.groups.find(x => x.id === int(f.group));
    const name = (f.ingame || '').trim() || (u && u.bungieid !== '0' ? u.gamertag : '');
    if (!u || !g || g.closeAt <= now() || g.amount <= 0 || g.leader === u.id || !name
        || g.members.some(x => x.userid === u.id) || PLATFORMS[g.platform] !== PLATFORMS[u.platform]) return { succeeded: false };
    g.members.push({ userid: u.id, ingame: name });
    g.amount--;
    return { succeeded: true, leader: g.gamertag };
}

// ---------- public events ----------

function events(f) {
    return {
        events: (data.events[f.planet] || []).map(e => ({
            place: e.place, start: START + e.startIn * 60, int: String(e.hours), types: e.types.join(',')
        }))
    };
}

// ---------- players, characters, checklist, grimoire ----------

function checkBungieAccount(f) {
    const p = playerByName(f.membershiptype, f.name);
    if (!p) return { bungieid: '0', gamertag: f.name || '', characters: [] };
    return { bungieid: p.membershipid, gamertag: p.name, characters: p.characters.map(c => charOut(c, p, this.req, f)) };
}

function checklist(f) {
    const u = userById(f.userid), p = playerOfUser(u);
    if (!p) return { characters: [] };
    const resets = state.resets[u.id] = state.resets[u.id] || {};
    return {
        characters: p.characters.map(c => {
            resets[c.id] = Math.max(resets[c.id] || 0, state.week.reset);
            const o = Object.assign(charOut(c, p, this.req, f), { reset: resets[c.id] });
            for (const k of data.checklist) o[k] = c.done.includes(k);
            return o;
        })
    };
}

function grimoire(f) {
    const p = playerOfUser(userById(f.userid));
    if (!p) return { cards: [] };
    return {
        cards: data.grimoire.map(c => {
            const mine = p.grimoire[c.id];
            const o = {
                name: tr(c.name, f), image: url(this.req, 'grimoire_' + c.sheet), earned: mine ? mine.earned : 0, points: c.points,
                owned: !!mine, description: tr(c.description, f), howTo: tr(c.howTo, f), x: c.x, y: c.y, width: data.cardSize, height: data.cardSize,
                theme: tr(c.theme, f), page: tr(c.page, f), intro: tr(c.intro, f) || ''
            };
            if (c.stats) o.stats = c.stats.map((s, i) => ({ name: tr(s.name, f), value: mine && mine.stats ? mine.stats[i] : 0, ranks: s.ranks.map(v => ({ value: v })) }));
            return o;
        })
    };
}

function charStats(c, tab) {
    const s = Object.assign({}, c[tab]);
    s.killsDeathsRatio = s.deaths ? s.kills / s.deaths : s.kills;
    s.averageLifespan = Math.floor(s.secondsPlayed / (s.deaths + 1));
    if (tab === 'pvp') {
        s.averageScorePerKill = s.kills ? Math.floor(s.score / s.kills) : 0;
        s.averageScorePerLife = Math.floor(s.score / (s.deaths + 1));
    }
    return s;
}

function char(f) {
    const p = data.players.find(x => x.membershipid === String(f.bungieid) && x.membershiptype === int(f.membershiptype));
    const c = p && p.characters.find(x => x.id === String(f.charID));
    if (!c) return { error: 'unknown character' };
    if (f.tab === 'pve' || f.tab === 'pvp') return { pvpStats: charStats(c, f.tab) };
    const gear = {};
    for (const slot of Object.keys(data.slots).filter(s => data.slots[s].gear)) {
        const it = state.inventories[p.membershipid].find(i => i.location === c.id && i.status === 1 && slotOf(i.itemHash) === slot);
        gear[slot] = it ? { icon: rel(itemDef(it.itemHash).icon), originalItem: itemOut(it.itemHash, f) } : { icon: '', originalItem: {} };
    }
    return gear;
}

// ---------- logins, inventory, transfers ----------

function account(f) {
    return data.accounts.find(a => a.email.toLowerCase() === String(f.email || '').toLowerCase() && a.password === f.password);
}

function checkLogin(f) {
    const type = int(f.platform);
    if (!f.email || !f.password || (type !== 1 && type !== 2)) return { succeeded: false, errorCode: 1, errorStatus: 'InvalidParameters' };
    const a = account(f);
    if (!a) return { succeeded: false, errorCode: 99, errorStatus: 'WrongData' };
    if (a.errorCode) return { succeeded: false, errorCode: a.errorCode, errorStatus: a.errorStatus || '' };
    const id = a.memberships[type];
    if (!id) return { succeeded: false, errorCode: 2, errorStatus: 'NoGameAccount' };
    state.logins[int(f.userid)] = { method: type, membershipid: id, email: a.email };
    return { succeeded: true, membershipid: id };
}

function cookieLogin(f) {
    const cookies = {};
    for (const part of (f.cookies || '').split(';')) {
        const i = part.indexOf('=');
        if (i > 0) cookies[part.slice(0, i).trim()] = part.slice(i + 1).trim();
    }
    const a = data.accounts.find(x => x.session && x.session === cookies.session);
    const type = int(f.membershiptype);
    const id = a && a.memberships[type];
    if (!id) return { succeeded: false, membershipid: '0', membershiptype: 0, nodestinyaccount: !!a };
    state.logins[int(f.userid)] = { method: type, membershipid: id, session: a.session };
    return { succeeded: true, membershipid: id, membershiptype: type, nodestinyaccount: false };
}

function logout(f) {
    delete state.logins[int(f.userid)];
    return {};
}

// The player whose inventory the request may see: by the e-mail login it carries, or by the login this user made.
function inventoryOwner(f) {
    const type = int(f.platform);
    let id;
    if (f.email) {
        const a = account(f);
        id = a && !a.errorCode && a.memberships[type];
    } else {
        const l = state.logins[int(f.userid)];
        id = l && l.method === type && l.membershipid;
    }
    if (!id || (f.membershipid && f.membershipid !== id)) return undefined;
    return playerById(id);
}

function inventoryItem(i, p, f) {
    const d = itemDef(i.itemHash), c = p.characters.find(x => x.id === i.location);
    const equippable = categoryOf(i.itemHash) !== 'rarity';
    const fits = !c || ((!d.class || d.class === c.class) && c.level >= (d.level || 0));
    return Object.assign(itemOut(i.itemHash, f), {
        location: i.location, stackSize: i.stackSize, status: i.status, bucketTypeHash: bucketOf(i.itemHash), instanceId: i.instanceId,
        canEquip: equippable && fits, cannotEquipReason: !equippable ? 1 : fits ? 0 : 2
    });
}

function inventory(f) {
    const p = inventoryOwner(f);
    if (!p) return { error: 'not logged in' };
    const inv = state.inventories[p.membershipid];
    const list = cat => inv.filter(i => categoryOf(i.itemHash) === cat).map(i => inventoryItem(i, p, f));
    return { weapons: list('weapon'), armor: list('armor'), rarities: list('rarity'), characters: p.characters.map(c => charOut(c, p, this.req, f)) };
}

const fail = message => ({ response: { ErrorCode: 1623, ErrorStatus: 'Refused', Message: message } });

function exoticClash(inv, at, hash, except) {
    return itemDef(hash).tier === 6 && inv.some(i => i !== except && i.location === at && i.status === 1
        && itemDef(i.itemHash).tier === 6 && categoryOf(i.itemHash) === categoryOf(hash) && bucketOf(i.itemHash) !== bucketOf(hash));
}

function transferItem(f) {
    const p = inventoryOwner(f);
    if (!p) return { response: { ErrorCode: 99, ErrorStatus: 'WebAuthRequired', Message: 'Please log in again.' } };
    const inv = state.inventories[p.membershipid];
    const item = inv.find(i => i.instanceId === f.instanceId && i.itemHash === f.itemHash && i.location === f.fromchar);
    if (!item) return fail('The item is not where it was said to be.');
    const to = f.character, equip = f.equip === 'true', hash = item.itemHash, d = itemDef(hash);
    const dest = p.characters.find(c => c.id === to);
    if (to !== '0' && !dest) return fail('Unknown character.');
    if (equip && (!dest || categoryOf(hash) === 'rarity')) return fail('This item cannot be equipped there.');
    if (equip && ((d.class && d.class !== dest.class) || dest.level < (d.level || 0))) return fail('This character cannot equip this item.');
    const moving = to !== item.location;
    let replacement;
    if (moving && item.status === 1) {
        replacement = inv.find(i => i.instanceId === f.equipFirstId && i.location === item.location && i.status === 0 && bucketOf(i.itemHash) === bucketOf(hash));
        if (!replacement) return fail('An equipped item has to be replaced first.');
        if (exoticClash(inv, item.location, replacement.itemHash, item)) return { errorCode: 4 };
    }
    if (equip && exoticClash(inv, to, hash, item)) return { errorCode: 4 };
    const stackable = categoryOf(hash) === 'rarity';
    const stackAt = at => stackable && inv.find(i => i !== item && i.location === at && i.itemHash === hash);
    if (moving) {
        const inVault = inv.filter(i => i.location === '0' && categoryOf(i.itemHash) === categoryOf(hash)).length;
        if ((to === '0' || item.location !== '0') && !stackAt('0') && inVault >= data.limits.vault[categoryOf(hash)]) return { errorCode: 2 };
        const inBucket = inv.filter(i => i.location === to && bucketOf(i.itemHash) === bucketOf(hash)).length;
        if (to !== '0' && !stackAt(to) && inBucket >= data.limits.bucket) return { errorCode: 3 };
    }
    if (replacement) { replacement.status = 1; item.status = 0; }
    let moved = item;
    if (moving) {
        const amount = Math.min(Math.max(int(f.stackSize) || 1, 1), item.stackSize);
        const target = stackAt(to);
        if (amount < item.stackSize) {
            item.stackSize -= amount;
            if (target) target.stackSize += amount;
            else inv.push(moved = { instanceId: newInstance(), itemHash: hash, location: to, stackSize: amount, status: 0 });
        } else if (target) {
            target.stackSize += amount;
            inv.splice(inv.indexOf(item), 1);
        } else item.location = to;
    }
    if (equip) {
        for (const i of inv) if (i.location === to && i.status === 1 && bucketOf(i.itemHash) === bucketOf(hash)) i.status = 0;
        moved.status = 1;
    }
    return { response: { ErrorCode: 1, ErrorStatus: 'Success', Message: 'Ok' } };
}

// ---------- contact requests and replies ----------

function addMessage(m) {
    const id = state.messages.length + 1;
    const msg = Object.assign({ id, thread: id, seen: false }, m, { userid: int(m.userid) });
    state.messages.push(msg);
    return msg;
}

const threadOf = id => state.messages.filter(m => m.thread === id);
const ownerOf = t => t[0].userid;

function contact(f) {
    const u = userById(f.userid);
    const type = int(f.type);
    if (!u || !(f.message || '').trim() || !(type >= 0 && type < data.contactTypes)) return { succeeded: false };
    addMessage({ userid: u.id, content: f.message, type, email: f.email || '', lang: f.lang || '', timestamp: now() });
    return { succeeded: true };
}

function contacts(f) {
    const u = userById(f.userid);
    if (!u) return { contacts: [] };
    const all = f.admin === 'true' && isStaff(u);
    return {
        contacts: state.messages.filter(m => m.thread === m.id && (all || m.userid === u.id)).reverse().map(m => {
            const t = threadOf(m.id), owner = ownerOf(t);
            const forViewer = all && owner !== u.id ? t.filter(x => x.userid === owner) : t.filter(x => x.userid !== owner);
            return {
                id: String(m.id), type: m.type, content: m.content, timestamp: m.timestamp,
                replied: t.some(x => x.userid !== owner), seen: m.seen, new: forViewer.some(x => !x.seen),
                gamertag: (userById(owner) || {}).gamertag || ''
            };
        })
    };
}

function message(f) {
    const u = userById(f.userid), req = state.messages.find(m => m.id === int(f.message) && m.thread === m.id);
    if (!u || !req || (req.userid !== u.id && !isStaff(u))) return { messages: [] };
    const t = threadOf(req.id), owner = ownerOf(t);
    for (const m of t) if (u.id === owner ? m.userid !== owner : m.userid === owner) m.seen = true;
    return {
        messages: t.map(m => ({
            id: String(m.id), userid: String(m.userid), gamertag: (userById(m.userid) || {}).gamertag || '',
            content: m.content, timestamp: String(m.timestamp), seen: m.seen
        }))
    };
}

function reply(f) {
    const u = userById(f.userid), m = state.messages.find(x => x.id === int(f.msg));
    if (!u || !m || !(f.content || '').trim()) return { succeeded: false };
    const t = threadOf(m.thread);
    if (ownerOf(t) !== u.id && !isStaff(u)) return { succeeded: false };
    addMessage({ thread: m.thread, userid: u.id, content: f.content, timestamp: now() });
    return { succeeded: true };
}

// ---------- server ----------

const scripts = {
    checkDevice, register, login, checkBungieAccount, error, news, addNews, daily, weekly, updateWeekly,
    xur, updateXur, item: f => itemOut(f.itemHash, f), xurLocation, updateXurPosition, groups, addGroup, join, events,
    checklist, grimoire, char, checkLogin, cookieLogin, logout, inventory, transferItem, fusionnotifier,
    changeData, disconBungie, contact, contacts, message, reply
};

function send(res, status, body) {
    res.writeHead(status, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(body));
}

http.createServer((req, res) => {
    const u = new URL(req.url, 'http://localhost');
    const img = u.pathname.match(/^\/img\/([\w-]+)\.png$/);
    if (img) {
        res.writeHead(200, { 'Content-Type': 'image/png' });
        return res.end(png(img[1]));
    }
    let body = '';
    req.on('data', d => body += d);
    req.on('end', () => {
        const script = scripts[u.searchParams.get('s')];
        if (!/^\/v\d+\/?$/.test(u.pathname) || !script) return send(res, 404, { error: 'unknown script' });
        const f = Object.fromEntries(new URLSearchParams(body));
        try {
            send(res, 200, script.call({ req }, f));
        } catch (e) {
            console.error(e);
            send(res, 500, { error: String(e.message) });
        }
    });
}).listen(PORT, '127.0.0.1', () => console.log('listening on ' + PORT));
