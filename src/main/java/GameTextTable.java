/**
 * The game's texts. Markup: '/' breaks a line, '#' switches the highlight colour, '$' starts the
 * next message panel or dialog turn, '@' a new dialog page. Each dialog turn starts with the
 * letter 'A' plus the speaker: 0 the hero, 1 and 2 the companions, 3 the village head, 4 the
 * pedlar, 5 the bandit; head/binhead_N is the speaker's portrait.
 */
public class GameTextTable {
    /** The three help tabs. */
    static String[] helpTexts = {
            "【操作】/方向键：/行走，移动光标/确认键：/对话，调查，选择/左软键：/打开系统菜单/右软键：/任务提示，返回/【战斗】/行动条满时选择指令：/攻击、技能、道具、商店，/遇敌时还可逃跑。",
            "【故事】/山村的老村长病倒了，/需要山里的药草。/阿木决定替村长找回药草，/再去山外看看。",
            "【提示】/宝箱只能打开一次。/机关能打开石门。/战斗中行动条满后可下达指令。/道具和技能在菜单里查看。" };
    static String[] aboutTexts = { "【游戏名称】/山村物语/【版本号】/V1.0" };
    /** Layout of the about page: the operator channels give it their own. */
    static int aboutStyle;
    static int mobileAboutStyle = 1;
    /** One name per level. */
    static String[] chapterNames = { "山村", "山道", "河谷", "古庙", "竹林", "关隘", "雪原", "山顶" };
    /** Shown on the loading screen, one after another. */
    static String[] tipTexts = { "小提示：按右软键可查看当前任务。", "小提示：行动条满的同伴等待你的指令。",
            "小提示：记得常去存档。" };
    /**
     * Story, dialog and quest texts: [0] the story told at a new game, [26] the ending.
     */
    static String[] storyTexts = {
            "群山深处有个小山村。/村长年老体弱，/这个冬天又病倒了。/村里的少年阿木/决定上山寻药。",
            "D身体不中用了，咳咳……",
            "D阿木，你来得正好。$A村长，您的病怎么样了？$D得用山里的药草煎药才行。$D我让人把药草放在村东南的箱子里，可那边的石门关着。$A我去把药草取来！",
            "E客官，要买点什么？",
            "E多谢惠顾，慢走！",
            "D药草还没找到吗？机关在村子西南角。",
            "D就是这个药草！多谢你了。$A村长好好养病吧。$D村南的路口我已让人打开，去山外看看吧。",
            "找到药草，交给村长。",
            "#任务#：找到药草交给村长",
            "机关转动，石门打开了。",
            "F站住！把钱留下！$A休想！",
            "山贼逃走了。",
            "翻过这座山，/就是山外的世界了……",
            "……", "……", "……", "……", "……", "……", "……", "……", "……", "……", "……", "……", "……",
            "阿木告别了村长，/走出了群山。/山外的世界很大，/他的故事才刚刚开始。/（完）" };
    /** Item names by id; ids past the end count as money. */
    static String[] itemNames = { "石子", "麻绳", "火石", "竹筒", "草鞋", "铜钱串", "木梳", "陶碗", "旧布", "干粮",
            "清水", "柴刀", "鱼干", "灯笼", "木牌", "铜铃", "野果", "烈火卡", "寒冰卡", "拳谱", "药草", "雷霆卡",
            "羽毛", "兽皮", "兽骨", "铁矿", "金创药", "回气丹", "大还丹", "止血草", "清心散", "疗伤药", "聚气散",
            "九转丹", "手帕", "铁剑", "长刀", "布衣", "皮甲", "花簪", "磨刀石", "铜砂", "银砂", "金砂", "短剑" };
    /** One description per item id. */
    static String[] itemDescriptions = { "路边捡的石子。", "结实的麻绳。", "能打出火星。", "装水用的竹筒。", "走远路用。",
            "一串铜钱。", "普通的木梳。", "粗陶碗。", "一块旧布。", "路上吃的干粮。", "一壶清水。", "砍柴用的刀。",
            "晒干的小鱼。", "夜里照明。", "写着字的木牌。", "会响的铜铃。", "山里的野果。", "战斗中使用，烈火攻击全部敌人。",
            "战斗中使用，寒冰攻击全部敌人。", "记着几路拳法的书。", "村长要的药草。", "战斗中使用，雷霆攻击全部敌人。",
            "漂亮的羽毛。", "野兽的皮。", "野兽的骨头。", "一块铁矿石。", "恢复三成生命。", "恢复三成内力。",
            "生命、内力全满。", "恢复五成生命。", "恢复五成内力。", "全队恢复三成生命。", "全队恢复三成内力。",
            "恢复四成生命和内力。", "送人的手帕。", "普通的铁剑。", "一把长刀。", "粗布衣服，防御加三。",
            "皮制护甲，防御加六。", "女子用的花簪。", "把武器升到一级。", "把武器升到二级。", "把武器升到三级。",
            "把武器升到四级。", "轻便的短剑。" };
    /** Speaker names: the hero and the two companions first. */
    static String[] speakerNames = { "阿木", "小青", "石头", "村长", "货郎", "山贼" };
    /** Skill names by hero and skill. */
    static String[][] skillNames = { { "旋风腿", "破山拳", "烈火掌", "寒冰指", "雷霆击", "天地一击" },
            { "飞花", "落雨", "流云", "回风" }, { "开山", "裂石", "断流", "崩岳" } };
}
