"""Object-table (asset 4099) entries for the campaign, a level and its battle, laid out as each
class's readDatum reads them (mojo.DataReader: big-endian; one stream of flag bits for the table).
level_entries(enc) gives (index, typeCode, data, bits); make_assets.py puts them in the table."""
import struct

SND = 561  # a SoundEffect of the table (G1's sounds 561-628)
FIRE, HIT, FALL = 562, 563, 564  # battle sounds: a shot fired, a hit landing, a building falling
MOUNT = 511  # the figure with a mount track (make_assets.figures): an emplacement's gun and barrel


class W:
    def __init__(self):
        self.data, self.bits = bytearray(), []

    def b(self, *v):  # signed/unsigned byte
        for x in v: self.data += struct.pack('>B', x & 255)
        return self

    def h(self, *v):  # short
        for x in v: self.data += struct.pack('>H', x & 65535)
        return self

    def i(self, *v):  # int
        for x in v: self.data += struct.pack('>I', x & 0xFFFFFFFF)
        return self

    def f(self, *v):  # float
        for x in v: self.data += struct.pack('>f', x)
        return self

    def c(self, v):  # compact count (readBitMask): 7 bits a byte, high groups first
        out = [v & 127]
        while v > 127:
            v >>= 7
            out.insert(0, v & 127 | 128)
        self.data += bytes(out)
        return self

    def s(self, t):  # string: ushort length, UTF-8
        t = t.encode()
        return self.h(len(t)).raw(t)

    def raw(self, t):
        self.data += t
        return self

    def fl(self, *v):  # flag bits, first = bit 0
        self.bits += [1 if x else 0 for x in v]
        return self

    def n(self, k):  # k clear flag bits
        return self.fl(*[0] * k)

    def sa(self, *v):  # short array (compact count)
        return self.c(len(v)).h(*v)

    def ba(self, *v):  # byte array
        return self.c(len(v)).b(*v)

    def ia(self, *v):  # int array
        return self.c(len(v)).i(*v)

    def anim(self, seq=0, bit=None):  # Unit2.readShortPairs: one pair, state (flag bit) -> seq
        self.h(1)
        return (self.n(5) if bit is None else self.fl(1, 0, 0, 0, 0).b(bit)).h(seq)

    def eff(self):  # EffectDef.readFields with nothing present
        return self.n(5)

    def snd(self, k):  # EffectDef.readFields with a sound only
        return self.fl(1, 0, 0, 0, 0).h(k)

    def hit(self, gain=None):  # ReadableFrame: damage type 39, [damage amount], nothing else
        return self.n(6) if gain is None else self.fl(0, 1, 0, 0, 0, 0).f(gain)


def cell(x, y, color=None, tag=None):
    """game.Cell (types 93, 95-98; 94 would add a frame): bits(8), x, y, [color], [tag]."""
    w = W().fl(0, 0, 0, 0, color is not None, 0, tag is not None, 0).f(x, y)
    if color is not None: w.i(color)
    if tag is not None: w.h(tag)
    return w


def timeline(cols, rows):
    """TimelineData of inline kind-96 cells, a grid of free ground (black; cell centres 48 above
    their marker, the bottom row standing on y 0, the ground; no white emplacement slots), and the
    kind-97 origin marker (tag 200)."""
    cs = [cell(96 * x + 48, 96 * (y + 1 - rows), 0) for y in range(rows) for x in range(cols)]
    cs.append(cell(48 * cols, -48 * rows, tag=200))  # the base's centre: the shield's (kind 6)
    w = W().i(0).h(len(cs))
    for k, c in zip([96] * (len(cs) - 1) + [97], cs):
        w.h(0x8000 | k).raw(c.data).bits += c.bits
    return w.h(1).h(len(cs)).n(2)


def tilemap(name, sheet, buildings, fixed=None, crew=2):
    """TileMap (72): strings, bits(7): spacing, crew and, when `fixed` = (health, capacity,
    power) is given, those (else the stage row scales the buildings' area); sheet ref, buildings
    (col, row, type, level), no emplacements, no item slots."""
    w = W().s(name).s(name).fl(0, 1, fixed, 1, fixed, fixed, 0).h(45)
    if fixed: w.h(fixed[0])
    w.b(crew)
    if fixed: w.h(fixed[1], fixed[2])
    w.h(sheet).h(len(buildings)).n(len(buildings))
    for col, row, t, lv in buildings:
        w.b(col, row).h(t).b(lv).c(0)
    return w.h(0).h(0)


def building(key, name, kind, size, hp, weapon=None, mods=(), up=None, shot=0, speed=None):
    """Unit2 (77): one level; no optional field; a weapon SpriteDef firing projectile `weapon`;
    mods: (stat, value) pairs that set a board stat (index 10 or above) while it stands;
    up: (name, health) of a second level, the one its upgrade builds; shot: the weapon's kind
    (3: straight, at the shot's `speed` in px a frame)."""
    w = W().s(key).h(1).n(5).s(name).h(hp) if up is None else W().s(key).h(2).n(5).s(name).h(hp).n(5).s(up[0]).h(up[1])
    w.n(11).b(kind, size).h(0).h(0).b(40).h(0)  # kind, size, placement, adjacency, aimHeight, bar y
    w.f(0).h(100).f(0).h(0).h(0)  # burnDamage, maxBurn, burnGrowth, burnSpreadInterval, skipped
    w.h(0, 0).f(1).h(0).h(0, 0).h(SND, SND, SND)  # burn particles, frost, sequences, sounds
    w.ba(-30, 30).ba(0).ba(-20, 20).h(0).fl(1).snd(FALL).n(3)  # crew spots (x offsets), no mounts, a death sound
    w.anim().h(0).anim(0, 5).h(0)  # base animation, no overlay, status when destroyed, labels
    if weapon is None:
        w.h(0)
    else:  # SpriteDef: shells (kind 0), name, speed 30, burst 1, scale 1, load 10, gravity,
        # 10 s flight; one shot launched at 45 degrees
        # the bunker (kind 3, no target): a kind-4 weapon, its shot (a deflector pulse) spawned in the
        # first of BURSTS bursts and working while they last
        shot = 4 if kind == 3 else shot
        w.h(1).fl(shot, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1)
        if shot: w.b(shot)
        w.s(name).h(0, 0).h(30, BURSTS if kind == 3 else 1, 1, 10).f(0.5).b(10)
        w.h(1).fl(1, speed).h(weapon).b(0).h(0, -40).f(45)
        if speed: w.f(speed)
        w.anim().fl(1).snd(FIRE).anim().h(0)  # fire sound
    w.h(len(mods))  # PackedFloatArray: each entry with no option bits, stat, value
    for stat, value in mods: w.n(8).b(stat).f(value)
    return w


def crew():
    """Unit (91): ints and floats in read order, an empty frame table, sounds, six EffectDefs."""
    w = W().i(20, 0, 0).f(2).i(0).f(1).i(0).f(10).f(1).i(0).f(1).f(1).i(0)  # typeA: health 20
    w.f(1).i(0).f(1).i(0, 0, 0).f(1).i(0, 0).f(1).f(1).f(1).i(0, 0).f(1)
    w.i(*[0] * 14).sa().i(SND, SND, SND, SND)
    for _ in range(6): w.eff()
    return w


def projectile(t, damage=25, heading=None):
    """Projectile (83) / HomingMissile (85) / Runner (86): energy 1, body sequence 0, payload of
    25 damage (or `damage`); a missile's `heading`: the degrees of each leg's launch."""
    w = W().n(4).h(1, 0).hit(damage).n(3).fl(1).snd(HIT)  # a hit sound
    if t != 83: w.fl(0, 0, 0, heading, 0, 0, 0)
    if heading: w.h(heading)
    if t == 86: w.n(1)
    return w


def selectors():
    """AI registry 1-4: no phase rules, squads or specials; the deployer (OrderGroup) has one tuning
    that lets every armed building fire its first weapon once a second at any enemy building."""
    deploy = W().h(0).c(0).c(1).h(1).c(1).b(0, 0).h(0, 0, -1, 0).b(0, 0, 0, 0, 0, 0).c(0).h(0, 0)
    return [(1, 65, W().c(0)), (2, 63, squad_jobs()), (3, 67, W().c(0)), (4, 66, deploy)]


# The battle's special buildings (kinds 3, 4, 6, 8 in the battle code), the crews' squad jobs and
# the levels' objectives.
BUNKER, RADAR, SHIELD, HANGAR, DEFLECT = range(741, 746)
BURSTS = 30
# row 1, and the hangar beside the cannon: row 1's last cell lies under the battle's status box
SPECIALS = [(0, 1, BUNKER, 0), (1, 1, RADAR, 0), (2, 1, SHIELD, 0), (3, 0, HANGAR, 0)]


def special_buildings():
    """A bunker (3: its ability fires its deflector), a radar (4: its ability takes out an enemy crew),
    a shield generator (6) and a hangar (8: its ability launches the airship), each ability charged
    in 3 s: the bunker's by its stat 3 (charge time factor), the radar's by board stat 20 (charge
    per 100 s), the hangar's by board stat 18 (seconds)."""
    # the bunker's shot: a deflector pulse (ProjectileSprite2, 90), every 10 frames while the
    # bunker attacks: the opponent's shells in flight miss, its missiles turn back; sound FIRE,
    # particle effect 0
    return [(DEFLECT, 90, W().b(0, 10).h(FIRE, 0)),
            (BUNKER, 77, building("bunker", "Bunker", 3, 11, 100, DEFLECT, mods=[(3, 0.3)])),
            (RADAR, 77, building("radar", "Radar", 4, 11, 100, mods=[(20, 34)])),
            (SHIELD, 77, building("shield", "Shield", 6, 11, 100)),
            (HANGAR, 77, building("hangar", "Hangar", 8, 11, 100, mods=[(18, 3)]))]


def squad_jobs():
    """SquadController (63): one job on each own building (kind 0) for one crew, any building type,
    no cooldown or conditions."""
    return W().c(1).c(0).i(0).c(10).n(2).n(2)


def objectives(w):
    """A level's script s: its objectives, each type 0 on every platform, no overlay colours."""
    goals = ["Destroy the enemy base", "Keep your base standing"]
    w.fl(1).h(len(goals))
    for goal in goals:
        w.n(3).fl(1, 1).s(goal).n(1)


# string groups (asset 4100) of the campaign and the customize screen: the first START's choice
# (18-21), the map's PLAY button (54-56), Buy/Upgrade/requirement (1-3), row states (7-10),
# hints (4-6, 11), the free levels left at tier 0 (68) and the choice between a cloud save and this
# device's (13-17: $1 the cloud's progress, $2 this device's)
WORDS = {18: ['Play the campaign, or build freely?'], 19: ['NEW GAME'], 20: ['CAMPAIGN'],
         21: ['SANDBOX'], 54: ['REPLAY'], 55: ['PLAY'], 56: ['SELECT'], 1: ['UNLOCK'], 2: ['BUY'],
         3: ['UPGRADE'], 7: ['LOCKED'], 8: ['FOR SALE'], 9: ['LIMIT'], 10: ['UPGRADE'],
         4: ['Drag a building onto your base.'], 5: ['Tap BATTLE to fight.'],
         6: ['Buy buildings in the lists.'], 11: ['Drag a perk into a slot.'],
         68: ['$1 free levels left'], 13: ["Replace this device's progress?"], 16: ['LOAD'], 17: ['KEEP'],
         14: ['A newer save in the cloud: $1 levels won there, $2 here.'],
         15: ['An older save in the cloud: $1 levels won there, $2 here.']}


def level_entries(enc=None):  # enc: make_assets' writer, unused (W writes the same encodings)
    GA, MAP, OPP, OPP2, SHEET, M1, M2, HQ, GUN, SHOT, FIX = range(700, 711)
    M3 = 750  # the third level's map marker
    e = selectors()
    # what a won level gives (GameScreen.nextResult): score, credits, XP, the catalog id of a perk
    # (0: none) and, the first time, a fortress layout (None: none)
    PERK, KEEP, DEF = 730, 731, 732
    PERK_ID, KEEP_ID = 41, 40
    REWARDS = {M1: (100, 150, 600, PERK_ID, KEEP), M2: (200, 200, 800, 0, None)}
    e += [(k, 105, W().i(0)) for k in (24, 26, 28, 31, 38, 39)]  # damage types: no multiplier
    # the campaign: one tip row, one stage row, minTier 2 (the trial gate stops at level 3)
    w = W().h(1).b(0, 99).h(OPP).h(1).b(0, 100, 10).b(2).h(3)
    # level 1 brings its own player base (FIX); levels 2 and 3 play the base the player builds
    for marker, tier, fix, opp in ((M1, None, FIX, OPP), (M2, None, None, OPP), (M3, 2, None, OPP2)):
        score, credits, xp, perk, layout = REWARDS.get(marker, (100, 10, 100, 0, None))
        w.fl(1, tier, 0, fix, 0, 0, layout).h(marker)
        if tier: w.b(tier)
        w.h(1)
        if fix: w.h(fix)
        w.h(opp).h(score, credits, xp).b(perk)
        if layout: w.h(layout)
        w.n(2)  # no intro or end script
        objectives(w)  # script s
        w.n(2)  # no script t, no named strings
    e.append((GA, 70, w))
    e += [(M1, 93, cell(300, 300)), (M2, 93, cell(600, 350)), (M3, 93, cell(900, 300))]  # map markers
    e.append((SHEET, 92, timeline(4, 2)))
    # the layouts the player builds (MAP, KEEP) bring no crew of their own: Arena.onShow hands a
    # layout's crew out to its buildings, and a base left empty has none to take them
    e.append((MAP, 72, tilemap("Base", SHEET, [], (300, 20, 20), 0)))  # emptied by a new game anyway
    e.append((FIX, 72, tilemap("Camp", SHEET, [(0, 0, HQ, 0), (2, 0, GUN, 0)] + SPECIALS, (300, 20, 20))))
    # the opponent's missile launcher: straight shots (kind 3), homing missiles that the bunker's
    # pulse turns back on it; a third crew for it, and 30 (Arena.totalScore, the AI's budget of
    # 1.5 times it less one and the guns' costs of 10) so that the AI orders both guns to fire; the
    # missile's heading 45 plans each leg (out, and back) toward its end
    LAUNCHER, MISSILE = 746, 747
    e.append((OPP, 72, tilemap("Outpost", SHEET, [(0, 0, HQ, 0), (2, 0, GUN, 0), (2, 1, LAUNCHER, 0)],
                                (300, 30, 20), 3)))
    e.append((OPP2, 72, tilemap("Fortress", SHEET, [(0, 0, HQ, 0), (1, 0, GUN, 0), (2, 0, GUN, 0)], (400, 20, 20))))
    e.append((HQ, 77, building("hq", "Command", 0, 21, 200)))
    e.append((GUN, 77, building("gun", "Cannon", 1, 11, 100, SHOT, up=("Cannon II", 150))))
    e.append((SHOT, 83, projectile(83)))
    e.append((LAUNCHER, 77, building("launcher", "Launcher", 1, 11, 100, MISSILE, shot=3, speed=10)))
    e.append((MISSILE, 85, projectile(85, 10, heading=45)))
    e.append((455, 86, projectile(86, 1000)))  # the nuclear strike's missile
    for k in (168, 170):  # airship: speed 100, charge 10 s, gauge 100, shot SHOT, 5 rider sequences
        e.append((k, 79, W().i(100, 10, 100, 0, 0).b(0).i(SHOT).b(0).i(0, 0).f(10, 0).i(0, 0, 0)
                  .eff().sa(0, 0, 0, 0, 0).eff()))
    e.append((173, 73, W().h(2).h(1, 2).ia(1035).ia(1).h(3, 4).ia(1054).ia(1)))  # two backdrops
    e.append((174, 78, W().h(300, 100).b(50).f(10).h(0, 0).eff().eff()))  # shield: radius 300
    e += [(k, 91, crew()) for k in (175, 176)]
    e += special_buildings()
    # catalog 410: 100 starting credits; XP steps; the cannon (weapons list, one at most, 50, with
    # an upgrade for 80) and the command post (utilities, 3 at most, 500); two fortress layouts
    # (MAP, and KEEP that level 1 gives); an emplacement (defenses list, two at most, 60); a perk;
    # a medal
    w = W().h(100).sa(500, 1000)  # rank 1 at 500 XP, then one a 1000
    for nid, t, most, price, up in ((1, GUN, 1, 50, 80), (3, HQ, 3, 500, None)):
        w.h(1).h(nid, t).b(most).h(price).n(1).c(0).h(0 if up is None else 1)
        if up: w.n(3).h(up).c(0)
    w.h(1).fl(0).h(5, DEF).b(2).h(60).i(0)
    w.h(2).h(10, 1, MAP).i(0).s("Base").h(KEEP_ID, 1, KEEP).i(0).s("Stone walls")
    w.h(1).fl(0).h(PERK_ID, PERK).i(0)  # the perk a level gives
    # a medal (figure 46), bit 0 (GameActivity.updateTierFlags: a store tier bought), at index 0 as
    # the customize screen's portraits take it
    w.h(1).s("Patron").s("A store tier bought").s("").h(46).b(0, 0).h(0, 0, 0)
    e.append((410, 71, w))
    # a level's rewards: a perk (an item without effects) and a second fortress layout
    e.append((PERK, 74, W().s("armor").s("Armor").s("Plating for the base").h(47).b(1).fl(0).h(0).h(0)))
    # the emplacement (ShooterUnit, 81): radius 200, range 300; its gun and barrel the MOUNT figure;
    # one pattern (kind, tags: its barrel's sequences) and no shots
    e.append((DEF, 81, W().s("mg").b(0).s("Gun Nest").s("Guards the walls").b(10, 10).h(200, 300).f(1)
              .h(90, 0, 0, 0, -10, 60, 0, MOUNT).h(1).fl(0, 0, 1, 0, 0).sa(MOUNT, MOUNT).h(MOUNT).h(0)))
    e.append((KEEP, 72, tilemap("Keep", SHEET, [], (350, 20, 20), 0)))
    return [(k, t, bytes(w.data), w.bits) for k, t, w in e]
