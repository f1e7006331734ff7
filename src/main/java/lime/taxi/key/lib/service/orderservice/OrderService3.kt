package lime.taxi.key.lib.service.orderservice

/**
 * Order service subtype whose serviceId is always the fixed value 103.
 */
class OrderService3: OrderServiceBase() {
    override val serviceId: Int?
        get() = 103
}
